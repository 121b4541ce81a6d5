/*
 * Models a DAV: element holding a list of target children; the constructor passes the base class a
 * "target+" pattern that matches the type parameter.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementListXmlElement;

public class DeleteXmlElement extends ElementListXmlElement<TargetXmlElement> {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(DeleteXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	/**
	 * The base constructor's declared exception propagates, so any caller creating this element
	 * must handle WebDAVSerializerException.
	 */
	public DeleteXmlElement() throws WebDAVSerializerException {
		super("target+");
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
