/*
 * Models a DAV: element that takes one of the alternative child elements named in the list the
 * constructor gives ElementAlternativeXmlElement.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementAlternativeXmlElement;

public class LocktypeXmlElement extends ElementAlternativeXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(LocktypeXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	public LocktypeXmlElement() {
		// Two alternative names, passed to the base class unchanged and in this order.
		super(new String [] { "write", "transaction" });
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
