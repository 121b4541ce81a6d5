package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * A contact's membership of a group, by group row id or group source id.
 */
public class GroupMembership extends Entity
{
	@XmlElement(nillable=true)
	public Long lGroupRowID = null;

	@XmlElement(nillable=true)
	public String sGroupSourceID = null;
}
