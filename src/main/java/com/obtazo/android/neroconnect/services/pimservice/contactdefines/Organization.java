/*
 * Carries one organization row of a contact on top of Entity as nine nillable XML element fields,
 * one Integer and eight Strings, all starting null.
 */
package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * An organization of a contact.
 */
public class Organization extends Entity
{
	/**
	 * sCompany, sTitle and sDepartment are independent fields, and nothing in this class fills one
	 * from another.
	 */
	@XmlElement(nillable=true)
	public String sCompany = null;

	@XmlElement(nillable=true)
	public Integer iType = null;

	@XmlElement(nillable=true)
	public String sLabel = null;

	@XmlElement(nillable=true)
	public String sTitle = null;

	@XmlElement(nillable=true)
	public String sDepartment = null;

	@XmlElement(nillable=true)
	public String sJobDescription = null;

	@XmlElement(nillable=true)
	public String sSymbol = null;

	@XmlElement(nillable=true)
	public String sPhoneticName = null;

	@XmlElement(nillable=true)
	public String sOfficeLocation = null;
}
