/*
 * Models a DAV: element that accepts arbitrary content; the constructor hands AnyXmlElement this
 * namespace and the name getDefaultName gives for this class.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.AnyXmlElement;

public class OwnerXmlElement extends AnyXmlElement {
	public static final String NAMESPACE = "DAV:";
	public OwnerXmlElement() {
		super(NAMESPACE, getDefaultName(OwnerXmlElement.class));
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}	
}
