package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * A note of a contact.
 */
public class Note extends Entity
{
	@XmlElement(nillable=true)
	public String sNote = null;
}
