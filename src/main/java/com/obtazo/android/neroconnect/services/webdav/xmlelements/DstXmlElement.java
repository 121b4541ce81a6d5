/*
 * Models a DAV: text element with no restricted value list, because the constructor passes null to
 * the base class.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

public class DstXmlElement extends PcdataXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(DstXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	public DstXmlElement() {
		super(null);
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
