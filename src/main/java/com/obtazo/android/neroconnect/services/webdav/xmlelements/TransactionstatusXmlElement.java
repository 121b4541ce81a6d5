/*
 * Declares a DAV: element built on ElementAlternativeXmlElement offering the two alternatives
 * "abort" and "commit"; name and namespace come from static constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementAlternativeXmlElement;

public class TransactionstatusXmlElement extends ElementAlternativeXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(TransactionstatusXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}

	public TransactionstatusXmlElement() {
		super(new String[] {"abort", "commit"});
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
