package com.obtazo.android.neroconnect.services.webdav.xmlelements.basic;

import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;

/**
 * A class which represents a XML element with no specific rules (any PCDATA, any child XML elements). Subclasses of this
 * element can be used as placeholders for unsupported elements (e.g. custom properties).
 */
public class UnspecifiedXmlElement extends WebDAVXmlElement {

	protected final String mNamespace;
	protected final String mName;

	/**
	 * Namespace and name are taken as given, so one class can stand for any element. This form
	 * starts with a null value.
	 */
	public UnspecifiedXmlElement(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
		mValue = null;
	}

	public UnspecifiedXmlElement(String namespace, String name, String value) {
		mNamespace = namespace;
		mName = name;
		mValue = value;
	}

	@Override
	public String getNamespace() {
		return mNamespace;
	}

	@Override
	public String getName() {
		return mName;
	}

	/**
	 * Any text and any children are accepted.
	 */
	@Override
	public void checkValues() {
		// We have no rules for this element
	}

}
