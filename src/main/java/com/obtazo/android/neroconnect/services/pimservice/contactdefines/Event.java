package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * An event of a contact, such as a birthday.
 */
public class Event extends Entity
{
	@XmlElement(nillable=true)
	public String sStartDate = null;

	@XmlElement(nillable=true)
	public Integer iType = null;

	@XmlElement(nillable=true)
	public String sLabel = null;
}
