/*
 * Adds an address, a type and a label, each null until set, to the common contact data columns of
 * Entity.
 */
package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * An email address of a contact.
 */
public class Email extends Entity
{
	@XmlElement(nillable=true)
	public String sEmailAddr = null;

	@XmlElement(nillable=true)
	public Integer iEmailType = null;

	@XmlElement(nillable=true)
	public String sLabel = null;
}
