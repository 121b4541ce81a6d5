/*
 * Holds child elements whose classes are looked up once, at construction, from element names in
 * the subclass's namespace, and accepts only those classes. add rejects a class that is not listed
 * or a second child of a class already present. checkValues later demands exactly one child, so
 * the element ends up holding a single chosen alternative. It carries no text: getValue returns
 * null and any incoming text makes deserialization fail.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.basic;

import com.obtazo.android.neroconnect.services.webdav.WebDAVRootXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElements;

/**
 * A class which represents and can hold a single child of one of multiple types
 * (XML element vs. XML alternative in schema)
 */
public abstract class ElementAlternativeXmlElement extends WebDAVRootXmlElement {

	/**
	 * Classes looked up for each given name, in the order given; matching compares exact classes,
	 * so subclasses of a listed class do not count.
	 */
	private final Class<?>[] mElementTypes;

	protected <T extends WebDAVXmlElement> ElementAlternativeXmlElement(String[] elementNames) {

		mElementTypes = new Class<?>[elementNames.length];
		int k = 0;
		for (String elementName : elementNames) {
			mElementTypes[k++] = WebDAVXmlElements.getClass(getNamespace(), elementName);
		}

	}

	@SuppressWarnings("unchecked")
	public <T extends WebDAVXmlElement> WebDAVXmlElement get(Class<T> clazz) {
	    for (WebDAVXmlElement el : mChilds)
            if (el.getClass().equals(clazz))
                return el;
        return null;
    }

	public ElementAlternativeXmlElement add(WebDAVXmlElement element) throws WebDAVSerializerException {
		// Two different supported classes both pass these checks; only checkValues catches that
		// case, because the child count is then not one.
		if (get(element.getClass()) != null) throw new WebDAVSerializerException();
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
        if (mChilds.size() != 1)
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
