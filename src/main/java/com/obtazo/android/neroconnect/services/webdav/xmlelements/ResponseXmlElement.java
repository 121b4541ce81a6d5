package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;

import java.util.Vector;

public class ResponseXmlElement extends WebDAVXmlElement {

	public static final String NAMESPACE = "DAV:";

	public static final String NAME = getDefaultName(ResponseXmlElement.class);

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected void checkValues() throws WebDAVSerializerException {
		//	1 	with a propstat there must be a single href and no status or location
		//	2 	without a propstat there must be one or more hrefs and exactly one status
		Vector v1 = getChilds(HrefXmlElement.class);
		Vector v2 = getChilds(StatusXmlElement.class);
		Vector v3 = getChilds(LocationXmlElement.class);
		// Only a single propstat is looked up; its presence selects which of the two rules below
		// applies.
		PropstatXmlElement v4 = getChild(PropstatXmlElement.class);
		Vector v5 = getChilds(ResponsedescriptionXmlElement.class);
		// At least one href is required in both cases.
		if(v1 == null || v1.size() == 0)
			throw new WebDAVSerializerException("Missing value");
		// One href plus a propstat passes; two hrefs plus a propstat fail.
		if(v4 != null && (v1.size() > 1 || (v2 != null && v2.size() > 0) ||
				(v3 != null && v3.size() > 0)))
			throw new WebDAVSerializerException("Unexpected value");
		// Without propstat, at most one location is allowed as well.
		if(v4 == null && (v1.size() < 1 || v2 == null || v2.size() != 1 ||
				(v3 != null && v3.size() > 1)))
			throw new WebDAVSerializerException("Unexpected value");
		// At most one responsedescription, whichever form is used.
		if(v5 != null && v5.size() > 1)
			throw new WebDAVSerializerException("Unexpected value");
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
