/*
 * Declares an empty DAV: element that PropfindXmlElement counts as one of its three mutually
 * exclusive choices; name and namespace come from static constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.EmptyXmlElement;

/**
 * DAV:propname element.
 *
 */
public class PropnameXmlElement extends EmptyXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(PropnameXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
	
	
}
