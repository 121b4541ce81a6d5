/*
 * Validates a DAV: target element: at least one href is required, and if any dest children exist,
 * their count must equal the href count. Any text content is refused during deserialization, and
 * getValue returns null.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;

import java.util.Vector;

public class TargetXmlElement extends WebDAVXmlElement {

	public static final String NAMESPACE = "DAV:";

	public static final String NAME = getDefaultName(TargetXmlElement.class);

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected void checkValues() throws WebDAVSerializerException {
		Vector hrefs = getChilds(HrefXmlElement.class);
		Vector dests = getChilds(DestXmlElement.class);
		if(hrefs == null || hrefs.size() == 0)
			throw new WebDAVSerializerException("Missing value");
		// For example, two hrefs with no dest pass, two hrefs with two dests pass, and two hrefs
		// with one dest fail.
		if(dests != null && dests.size() > 0 && dests.size() != hrefs.size())
			throw new WebDAVSerializerException("Unexpected value");
	}
	
	/**
	 * Value is not expected in TargetXmlElement.
	 */
	@Override
	protected void onFinalizeDeserialize(String s) throws WebDAVSerializerException {
		throw new WebDAVSerializerException("Unexpected value");
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getValue() {
		return null;
	}
}
