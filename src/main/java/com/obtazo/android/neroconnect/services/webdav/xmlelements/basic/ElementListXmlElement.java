/*
 * Models an element whose children are all of one type, repeated any number of times above a lower
 * bound. The constructor parses a pattern made of an element name with a trailing '*' or '+'. add
 * accepts only that exact class, and checkValues enforces the minimum count. Text content is
 * refused and getValue returns null.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.basic;

import com.obtazo.android.neroconnect.services.webdav.WebDAVRootXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElements;

import java.util.Vector;

public abstract class ElementListXmlElement<T extends WebDAVXmlElement> extends WebDAVRootXmlElement {

	/**
	 * One slot, filled in by the constructor with the class for the pattern's element name.
	 */
	private final Class<?>[] mElementTypes = new Class<?>[1];
	private final int mMinimumCount;

	/**
	 * For example, "item+" gives a minimum of 1 and looks up "item", "item*" gives 0, and a bare
	 * "item" throws before any lookup is made.
	 */
	protected ElementListXmlElement(String pattern) throws WebDAVSerializerException {
		if (pattern.endsWith("*")) {
		} else if (pattern.endsWith("+")) {
		} else {
			throw new WebDAVSerializerException("Unexpected pattern.");
		}

		mMinimumCount = pattern.endsWith("+") ? 1 : 0;

		String elementName = pattern.substring(0, pattern.length() - 1);
		mElementTypes[0] = WebDAVXmlElements.getClass(getNamespace(), elementName);
		
	}

	public Vector<WebDAVXmlElement> get(int i) {
		return mChilds;
	}

	public ElementListXmlElement<T> add(WebDAVXmlElement element) throws WebDAVSerializerException {
		if (!supported(element)) throw new WebDAVSerializerException();
		mChilds.add(element);
		return this;
	}

	public boolean supported(WebDAVXmlElement element) throws WebDAVSerializerException {
		for (Class<?> clazz : mElementTypes)
			if (element.getClass().equals(clazz)) return true;
		return false;
	}

    @Override
    public void checkValues() throws WebDAVSerializerException {
        // With '*' the minimum is 0, so an empty list passes; with '+' at least one child is
        // needed.
        if (mChilds.size() < mMinimumCount)
            throw new WebDAVSerializerException("Invalid value");
	}
	
	@Override
	public String getValue() {
		return null;
	}

	@Override
	protected void onFinalizeDeserialize(String data) throws WebDAVSerializerException {
		throw new WebDAVSerializerException("Unexpected value");
	}

}
