/*
 * Declares a DAV: text element as a PcdataXmlElement built with a null argument, so no text is
 * supplied at construction; name and namespace are static constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

public class SrcXmlElement extends PcdataXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(SrcXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}

	public SrcXmlElement() {
		super(null);
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
