/*
 * Declares an empty DAV: element, an EmptyXmlElement that only fixes its name and namespace
 * through static constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.EmptyXmlElement;

public class WriteXmlElement extends EmptyXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(WriteXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
