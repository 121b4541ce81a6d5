/*
 * Carries one instant messaging row of a contact on top of Entity. All five fields are nillable
 * XML elements that start null, so an unset value stays null.
 */
package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * An instant messaging address of a contact.
 */
public class Im extends Entity
{
	@XmlElement(nillable=true)
	public String sData = null;

	@XmlElement(nillable=true)
	public Integer iType = null;

	@XmlElement(nillable=true)
	public String sLabel = null;

	@XmlElement(nillable=true)
	public Integer iProtocol = null;

	@XmlElement(nillable=true)
	public String sCustomProtocol = null;
}
