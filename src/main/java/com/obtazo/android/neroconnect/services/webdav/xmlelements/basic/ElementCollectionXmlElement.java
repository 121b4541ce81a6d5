/*
 * Models an element with a set of differently typed children, each type at most once, some of them
 * required. The constructor turns the subclass's element names into classes and records which of
 * them are required. add enforces membership and uniqueness, and checkValues, run once the
 * children are in place, verifies that every required type is present. Text content is refused and
 * getValue returns null.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.basic;

import com.obtazo.android.neroconnect.services.webdav.WebDAVRootXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElements;

import java.util.Vector;

/**
 * A class which represents and can hold multiple children of different types, each type at most once.
 * Element names ending with "?" denote optional children; all others are required.
 */
public abstract class ElementCollectionXmlElement extends WebDAVRootXmlElement {

	private final Class<?>[] mElementTypes;
    /**
     * Subset of mElementTypes for names without a trailing '?'; for names {"first", "second?"}
     * both classes go into mElementTypes and only the class for "first" lands here.
     */
    private final Class<?>[] mRequiredTypes;

	protected <T extends WebDAVXmlElement> ElementCollectionXmlElement(String[] elementNames) {
		
		mElementTypes = new Class<?>[elementNames.length];
		int k = 0;
        Vector<Class<?>> requiredTypes = new Vector<Class<?>>();
        for (String name : elementNames) {
            if (name.endsWith("?")) {
                // Strip the '?' before the lookup so the marker never reaches
                // WebDAVXmlElements.getClass.
                name = name.substring(0, name.length() - 1);
                mElementTypes[k++] = WebDAVXmlElements.getClass(getNamespace(), name);
            } else {
                Class<?> type = WebDAVXmlElements.getClass(getNamespace(), name);
                mElementTypes[k++] = type;
                requiredTypes.add(type);
            }
        }

        mRequiredTypes = new Class<?>[requiredTypes.size()];
        requiredTypes.toArray(mRequiredTypes);

    }

	@SuppressWarnings("unchecked")
	public <T extends WebDAVXmlElement> WebDAVXmlElement get(Class<T> clazz) {
		for (WebDAVXmlElement el : mChilds)
			if (el.getClass().equals(clazz))
				return el;
		return null;
	}

	public ElementCollectionXmlElement add(WebDAVXmlElement element) throws WebDAVSerializerException {
		if (!supported(element))
			throw new WebDAVSerializerException(
					"Element " + element.getClass().getSimpleName() + " not supported in " + getClass().getSimpleName());
		// A class already present is refused, which keeps each type to at most one child.
		if (get(element.getClass()) != null) throw new WebDAVSerializerException();
		mChilds.add(element);
		return this;
	}

	public boolean supported(WebDAVXmlElement element) throws WebDAVSerializerException {
		for (Class<?> clazz : mElementTypes)
			if (element.getClass().equals(clazz)) return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void checkValues() throws WebDAVSerializerException {
		
        // Only presence is checked: each required class must exactly match some child, optional
        // classes may be absent, and the order of the children is ignored.
        for (Class<?> requiredType : mRequiredTypes)
            if (get((Class<? extends WebDAVXmlElement>) requiredType) == null)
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
