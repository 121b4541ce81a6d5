/*
 * Empty-element subclass for the DAV: namespace that reports a constant name and namespace through
 * its two overrides.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.EmptyXmlElement;

public class CommitXmlElement extends EmptyXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(CommitXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}	
}
