/*
 * Base for elements that must have neither text nor children. Both deserialize hooks throw, so any
 * content fails, while checkValues has nothing to check and both getChilds and getValue return
 * null.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.basic;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;

import java.util.Vector;

public abstract class EmptyXmlElement extends WebDAVXmlElement {

	public EmptyXmlElement() {}

	@Override
	protected void onFinalizeDeserialize(Vector<WebDAVXmlElement> childs) throws WebDAVSerializerException {
		throw new WebDAVSerializerException("Unexpected value");
	}

	@Override
	protected void onFinalizeDeserialize(String data) throws WebDAVSerializerException {
		throw new WebDAVSerializerException("Unexpected value");
	}

	@Override
	protected void checkValues() throws WebDAVSerializerException {}

	/**
	 * Returns null rather than an empty vector, so callers must handle a null result.
	 */
	@Override
	public Vector<WebDAVXmlElement> getChilds() {
		return null;
	}

    @Override
    public String getValue() {
        return null;
    }

}
