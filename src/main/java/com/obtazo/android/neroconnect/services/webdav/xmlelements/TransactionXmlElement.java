/*
 * Declares a DAV: element built on ElementAlternativeXmlElement whose only alternative in the
 * array passed to the base is "local"; name and namespace are static constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementAlternativeXmlElement;

public class TransactionXmlElement extends ElementAlternativeXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(TransactionXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}

	public TransactionXmlElement() {
		// local | XMLElement
		super(new String[] {"local"});
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
