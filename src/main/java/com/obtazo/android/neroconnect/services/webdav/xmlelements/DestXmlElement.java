package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

public class DestXmlElement extends PcdataXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(DestXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	/**
	 * Passes null where DepthXmlElement passes its list of valid values. Public, so that
	 * deserialization can create the element.
	 */
	public DestXmlElement() {
		super(null);
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
