package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * A relation of a contact, such as a spouse.
 */
public class Relation extends Entity
{
	@XmlElement(nillable=true)
	public String sName = null;

	@XmlElement(nillable=true)
	public Integer iType = null;

	@XmlElement(nillable=true)
	public String sLabel = null;
}
