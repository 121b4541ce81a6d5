/*
 * Declares a DAV: text element that ResponseXmlElement requires exactly once when a response has
 * no propstat.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

public class StatusXmlElement extends PcdataXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(StatusXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}
	
	public StatusXmlElement(String s) throws WebDAVSerializerException {
		// The text goes to set right after the base constructor, so a rejected value throws
		// WebDAVSerializerException from the constructor itself.
		super(null);
		set(s);
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
