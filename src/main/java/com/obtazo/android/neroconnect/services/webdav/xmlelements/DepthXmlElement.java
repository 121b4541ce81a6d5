/*
 * Models a DAV: text element whose content is restricted to the fixed set of strings handed to the
 * base class.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

public class DepthXmlElement extends PcdataXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(DepthXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
    /**
     * Five accepted values, held in one static array that every instance shares.
     */
    private final static String[] VALIDVALUES = { "0","1","1,noroot","infinity","infinity,noroot" }; 
	public DepthXmlElement() {
		super(VALIDVALUES);
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
