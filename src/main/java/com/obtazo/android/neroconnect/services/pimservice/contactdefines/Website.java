/*
 * Carries one website row of a contact on top of Entity as three nillable XML element fields that
 * stay null until set.
 */
package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * A website of a contact.
 */
public class Website extends Entity
{
	@XmlElement(nillable=true)
	public String sUrl = null;

	@XmlElement(nillable=true)
	public Integer iType = null;

	@XmlElement(nillable=true)
	public String sLabel = null;
}
