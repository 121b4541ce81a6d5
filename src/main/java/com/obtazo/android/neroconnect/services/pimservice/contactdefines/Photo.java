package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * The photo of a contact.
 */
public class Photo extends Entity
{
	@XmlElement(nillable=true)
	public byte[] bytePhoto = null;
}
