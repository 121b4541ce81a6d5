/*
 * Models a DAV: element composed of a lockscope and a locktype child, whose names the constructor
 * hands to ElementCollectionXmlElement.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementCollectionXmlElement;

public class LockentryXmlElement extends ElementCollectionXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(LockentryXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	public LockentryXmlElement() {
		// Unlike LockinfoXmlElement, neither name carries a ? suffix.
		super(new String [] { "lockscope",
							  "locktype",
							});
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
