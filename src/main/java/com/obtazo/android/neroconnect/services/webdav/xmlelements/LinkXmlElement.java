/*
 * Models a DAV: element that checkValues accepts only when at least one src child and one dst
 * child are present.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;

import java.util.Vector;

public class LinkXmlElement extends WebDAVXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(LinkXmlElement.class);	
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
	public Vector<SrcXmlElement> mSrcs = new Vector<SrcXmlElement>();
	public Vector<DstXmlElement> mDsts = new Vector<DstXmlElement>();
	@Override
	protected void checkValues() throws WebDAVSerializerException {
		// A missing src and a missing dst produce the same "Missing value" error, so the message
		// does not say which one is absent.
		WebDAVXmlElement src = getChild(SrcXmlElement.class);
		WebDAVXmlElement dst = getChild(DstXmlElement.class);
		if (src==null || dst==null) {
			throw new WebDAVSerializerException("Missing value");
		}
	}
}
