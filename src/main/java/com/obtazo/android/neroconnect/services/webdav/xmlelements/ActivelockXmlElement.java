/*
 * Models a DAV: element made of named child elements, whose allowed names the constructor hands to
 * the base class.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementCollectionXmlElement;

public class ActivelockXmlElement extends ElementCollectionXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(ActivelockXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	public ActivelockXmlElement() {
		// The order of the names and the ? suffixes are passed unchanged for
		// ElementCollectionXmlElement to interpret.
		super(new String [] { "lockscope",
							  "locktype",
							  "depth",
							  "owner?",
							  "timeout?",
							  "locktoken?"
							});
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
