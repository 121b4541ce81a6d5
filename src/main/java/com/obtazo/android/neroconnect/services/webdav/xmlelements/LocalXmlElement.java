/*
 * Provides an empty DAV: element whose name and namespace are static constants shared by all
 * instances and returned unchanged by the overrides.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.EmptyXmlElement;

public class LocalXmlElement extends EmptyXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(LocalXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}		
}
