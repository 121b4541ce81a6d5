/*
 * Models a DAV: text element; unlike DepthXmlElement, its constructor passes null rather than a
 * list of accepted values to the base class.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

public class HrefXmlElement extends PcdataXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(HrefXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	public HrefXmlElement() {
		super(null);
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
