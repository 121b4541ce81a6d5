/*
 * Holds one contact group row for serialisation: its id, title, notes, visibility and deletion
 * flags, sync values and account.
 */
package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * A contact group row.
 */
@XmlRootElement(name = "PSContactGroup", namespace = "urn:android.obtazo.com:xsd")
public class ContactGroup
{
	/**
	 * Every field of this class is a boxed type that starts as null and is marked nillable, so a
	 * row can leave any column unset, including the id.
	 */
	@XmlElement(nillable=true)
	public Long lID = null;

	@XmlElement(nillable=true)
	public String sTitle = null;

	@XmlElement(nillable=true)
	public String sNotes = null;

	@XmlElement(nillable=true)
	public String sSystemID = null;

	@XmlElement(nillable=true)
	public Integer iGroupVisible = null;

	@XmlElement(nillable=true)
	public Integer iDeleted = null;

	@XmlElement(nillable=true)
	public Integer iShouldSync = null;

	@XmlElement(nillable=true)
	public String sSync1 = null;

	@XmlElement(nillable=true)
	public String sSync2 = null;

	@XmlElement(nillable=true)
	public String sSync3 = null;

	@XmlElement(nillable=true)
	public String sSync4 = null;

	@XmlElement(nillable=true)
	public String sAccountName = null;

	@XmlElement(nillable=true)
	public String sAccountType = null;
}
