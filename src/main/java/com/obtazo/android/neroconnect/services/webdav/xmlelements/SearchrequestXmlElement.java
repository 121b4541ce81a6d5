/*
 * Declares a DAV: element built on ElementAlternativeXmlElement whose single listed alternative is
 * "sql"; name and namespace come from static constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementAlternativeXmlElement;

public class SearchrequestXmlElement extends ElementAlternativeXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(SearchrequestXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}

	public SearchrequestXmlElement() {
		super(new String[] {"sql"});
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
