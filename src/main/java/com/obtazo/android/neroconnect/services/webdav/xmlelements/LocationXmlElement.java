/*
 * Models a DAV: text element whose constructor gives the base class null in place of a list of
 * accepted values, with a constant name and namespace.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

public class LocationXmlElement extends PcdataXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(LocationXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	public LocationXmlElement() {
		super(null);
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
