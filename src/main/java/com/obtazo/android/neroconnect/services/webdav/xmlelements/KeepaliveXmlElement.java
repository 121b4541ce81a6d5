/*
 * Models a DAV: element whose checkValues accepts exactly one form of content: either an href
 * child or a text value, and the text value only when it equals "*".
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;

import java.util.Vector;

public class KeepaliveXmlElement extends WebDAVXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(KeepaliveXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	public Vector<HrefXmlElement> mHrefs = new Vector<HrefXmlElement>();
    private final static String MATCH_ANY = "*";
	@Override
	protected void checkValues() throws WebDAVSerializerException {
		// Examples: text "*" with no href passes; text "abc" fails with "Unexpected value"; an
		// href together with any text fails; having neither fails with "Missing value".
		WebDAVXmlElement href=getChild(HrefXmlElement.class);
		if (href != null && mValue != null)
			throw new WebDAVSerializerException("Unexpected value");
		if (href == null && mValue == null)
			throw new WebDAVSerializerException("Missing value");
		if (mValue != null && !mValue.equals(MATCH_ANY)) {
			throw new WebDAVSerializerException("Unexpected value");			
		}
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
