/*
 * Models an empty DAV: element; both overrides return static constants, so every instance reports
 * the same name and namespace.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.EmptyXmlElement;

public class AbortXmlElement extends EmptyXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(AbortXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}	
}
