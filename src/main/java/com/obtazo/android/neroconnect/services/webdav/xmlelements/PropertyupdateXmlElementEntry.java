/*
 * Base for the set and remove entries of a property update: the single PropXmlElement in mProp is
 * the whole content. checkValues rejects anything in mChilds or a text value, and getValue returns
 * null.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;

import java.util.Vector;

/**
 * DAV:propertyupdate {
 *  entry+
 * }
 *
 */
public abstract class PropertyupdateXmlElementEntry extends WebDAVXmlElement {

	public PropXmlElement mProp;

	@Override
	public Vector<WebDAVXmlElement> getChilds() {
		final Vector<WebDAVXmlElement> v = new Vector<WebDAVXmlElement>(); 
		// If mProp is still null, the vector holds one null entry rather than being empty.
		v.add(mProp);
		return v;
	}

	@Override
	protected void checkValues() throws WebDAVSerializerException {
		if(mChilds != null && mChilds.size() > 0)
			throw new WebDAVSerializerException("Unexpected value");
		if(mValue != null)
			throw new WebDAVSerializerException("Unexpected value");
	}

	@Override
	public String getValue() {
		return null;
	}
}
