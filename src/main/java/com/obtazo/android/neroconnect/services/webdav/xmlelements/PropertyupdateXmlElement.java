package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVRootXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;

import java.util.Vector;

/**
 * Request body of a PROPPATCH request.
 */
public class PropertyupdateXmlElement extends WebDAVRootXmlElement {

	public static final String NAMESPACE = "DAV:";

	public static final String NAME = getDefaultName(PropertyupdateXmlElement.class);

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Requires at least one set and at least one remove, in equal numbers. Two sets and one remove
	 * fail with "Unexpected value"; sets alone fail with "Missing value".
	 */
	@Override
	protected void checkValues() throws WebDAVSerializerException {
		Vector v1 = getChilds(SetXmlElement.class);
		Vector v2 = getChilds(RemoveXmlElement.class);
		// A null result from getChilds is treated the same as an empty list.
		if(v1 == null || v2 == null || v1.size() == 0 || v2.size() == 0)
			throw new WebDAVSerializerException("Missing value");
		if(v1.size() != v2.size())
			throw new WebDAVSerializerException("Unexpected value");
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
