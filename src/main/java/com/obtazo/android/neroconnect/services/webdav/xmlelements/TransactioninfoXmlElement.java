/*
 * Declares a DAV: element built on ElementAlternativeXmlElement whose sole listed alternative is
 * "transactionstatus"; name and namespace come from static constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementAlternativeXmlElement;

public class TransactioninfoXmlElement extends ElementAlternativeXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(TransactioninfoXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}
	
	public TransactioninfoXmlElement() {
		super(new String[] {"transactionstatus"});
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
