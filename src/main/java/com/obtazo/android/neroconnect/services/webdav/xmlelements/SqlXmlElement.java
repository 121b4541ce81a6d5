/*
 * Declares a DAV: text element as a PcdataXmlElement constructed with null, so no text is supplied
 * at construction; name and namespace come from static constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

public class SqlXmlElement extends PcdataXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(SqlXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}

	public SqlXmlElement() {
		super(null);
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
