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
	 * Requires at least one set or remove, in any mix. An update with neither fails with
	 * "Missing value".
	 */
	@Override
	protected void checkValues() throws WebDAVSerializerException {
		Vector sets = getChilds(SetXmlElement.class);
		Vector removes = getChilds(RemoveXmlElement.class);
		// A null result from getChilds is treated the same as an empty list.
		if((sets == null ? 0 : sets.size()) + (removes == null ? 0 : removes.size()) == 0)
			throw new WebDAVSerializerException("Missing value");
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
