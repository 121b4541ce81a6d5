/*
 * Declares a DAV: text element that ResponseXmlElement allows at most once. It passes null to
 * PcdataXmlElement, so no text is supplied at construction.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

public class ResponsedescriptionXmlElement extends PcdataXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(ResponsedescriptionXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}
	
	public ResponsedescriptionXmlElement() {
		super(null);
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
