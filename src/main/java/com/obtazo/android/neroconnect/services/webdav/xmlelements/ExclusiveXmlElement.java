/*
 * Models an empty DAV: element that reports fixed values; the name comes from getDefaultName
 * applied to this class and is evaluated once at initialization.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.EmptyXmlElement;

public class ExclusiveXmlElement extends EmptyXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(ExclusiveXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
