/*
 * Models a DAV: element composed of lockscope, locktype and owner children; the constructor passes
 * those names to the collection base class.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementCollectionXmlElement;

public class LockinfoXmlElement extends ElementCollectionXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(LockinfoXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	public LockinfoXmlElement() {
		// Only owner carries the ? suffix, which the base class interprets.
		super(new String [] { "lockscope",
							  "locktype",							  
							  "owner?"
							});
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
