/*
 * Models a DAV: element that takes one of several alternative child elements, named in the list
 * the constructor hands to ElementAlternativeXmlElement.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementAlternativeXmlElement;

public class LockscopeXmlElement extends ElementAlternativeXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(LockscopeXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	public LockscopeXmlElement() {
		// The three names are passed to the base class unchanged and in this order.
		super(new String [] { "exclusive", "shared", "local" });
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
