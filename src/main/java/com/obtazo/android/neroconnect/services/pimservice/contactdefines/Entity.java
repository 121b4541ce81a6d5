package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * A data row of a raw contact: the columns common to every kind of contact data.
 */
public abstract class Entity
{
	@XmlElement(nillable=true)
	public Long _ID = null;

	@XmlElement(nillable=true)
	public Long lRawContactId = null;

	@XmlElement(nillable=true)
	public Integer iIsPrimary = null;

	@XmlElement(nillable=true)
	public Integer iIsSuperPrimary = null;

	@XmlElement(nillable=true)
	public Integer iDataVersion = null;

	/**
	 * The data row's mimetype. It is set from the entity's kind when the entity is written, and
	 * is not part of the serialised form.
	 */
	private String mMimetype = null;

	public String getMimetype()
	{
		return mMimetype;
	}

	public void setMimetype(String sMimetype)
	{
		mMimetype = sMimetype;
	}
}
