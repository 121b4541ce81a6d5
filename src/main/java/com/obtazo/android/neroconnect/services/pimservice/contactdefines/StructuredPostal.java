/*
 * Carries one postal address row of a contact on top of Entity: a type and label, a formatted
 * address and seven address parts, all nillable and null until set.
 */
package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * A postal address of a contact.
 */
public class StructuredPostal extends Entity
{
	/**
	 * No code here builds sFormattedAddress from the part fields or splits it into them, so each
	 * value is carried as given.
	 */
	@XmlElement(nillable=true)
	public String sFormattedAddress = null;

	@XmlElement(nillable=true)
	public Integer iType = null;

	@XmlElement(nillable=true)
	public String sLabel = null;

	@XmlElement(nillable=true)
	public String sStreet = null;

	@XmlElement(nillable=true)
	public String sPoBox = null;

	@XmlElement(nillable=true)
	public String sNeighborhood = null;

	@XmlElement(nillable=true)
	public String sCity = null;

	@XmlElement(nillable=true)
	public String sRegion = null;

	@XmlElement(nillable=true)
	public String sPostCode = null;

	@XmlElement(nillable=true)
	public String sCountry = null;
}
