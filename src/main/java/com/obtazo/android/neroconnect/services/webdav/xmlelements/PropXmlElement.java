/*
 * Models a DAV: element with arbitrary content; the AnyXmlElement base receives this namespace and
 * the getDefaultName result for PropXmlElement.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.AnyXmlElement;

public class PropXmlElement extends AnyXmlElement {
	public static final String NAMESPACE = "DAV:";
	
	public PropXmlElement() {
		super(NAMESPACE, getDefaultName(PropXmlElement.class));
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
	
}
