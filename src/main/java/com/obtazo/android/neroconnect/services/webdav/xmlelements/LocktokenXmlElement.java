/*
 * Models a DAV: element holding a list of href children; the constructor gives the base class an
 * "href+" pattern that matches the type parameter.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementListXmlElement;

public class LocktokenXmlElement extends ElementListXmlElement<HrefXmlElement> {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(LocktokenXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	/**
	 * The declared WebDAVSerializerException comes from the base constructor, so callers creating
	 * this element must handle it.
	 */
	public LocktokenXmlElement() throws WebDAVSerializerException {
		super("href+");
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
