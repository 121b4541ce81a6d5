/*
 * The set entry of a property update: mProp handling and validation come from
 * PropertyupdateXmlElementEntry, and this class only fixes name and namespace.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

/**
 * DAV:set {
 *  prop
 * }
 *
 */
public class SetXmlElement extends PropertyupdateXmlElementEntry {

	public static final String NAMESPACE = "DAV:";

	public static final String NAME = getDefaultName(SetXmlElement.class);

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
