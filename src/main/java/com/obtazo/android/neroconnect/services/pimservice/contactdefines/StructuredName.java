/*
 * Carries the name row of a contact on top of Entity: a display name, five name parts and three
 * phonetic parts, all nillable Strings that start null.
 */
package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * The name of a contact.
 */
public class StructuredName extends Entity
{
	@XmlElement(nillable=true)
	public String sDisplayName = null;

	@XmlElement(nillable=true)
	public String sGivenName = null;

	@XmlElement(nillable=true)
	public String sFamilyName = null;

	@XmlElement(nillable=true)
	public String sPrefix = null;

	@XmlElement(nillable=true)
	public String sMiddleName = null;

	@XmlElement(nillable=true)
	public String sSuffix = null;

	/**
	 * The phonetic parts stand apart from the plain parts, and this class derives neither from the
	 * other.
	 */
	@XmlElement(nillable=true)
	public String sPhoneticGivenName = null;

	@XmlElement(nillable=true)
	public String sPhoneticMiddleName = null;

	@XmlElement(nillable=true)
	public String sPhoneticFamilyName = null;
}
