/*
 * The remove entry of a property update: PropertyupdateXmlElementEntry supplies its mProp child
 * and checks, and this class only fixes name and namespace.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

/**
 * DAV:remove {
 *  prop
 * }
 *
 */
public class RemoveXmlElement extends PropertyupdateXmlElementEntry {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(RemoveXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
