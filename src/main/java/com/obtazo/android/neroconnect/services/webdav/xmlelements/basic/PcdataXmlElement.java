/*
 * Models a text-only element whose value can be limited to a fixed list. set and checkValues share
 * isValidValue, so a value is checked both when it is assigned through set and when checkValues
 * runs. Child elements are refused on deserialization, again in checkValues, and getChilds returns
 * null.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements.basic;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;

import java.util.Vector;

public abstract class PcdataXmlElement extends WebDAVXmlElement {

	/**
	 * A null array means any value, including null, is allowed.
	 */
	private final String[] mValidValues;

	protected PcdataXmlElement(String[] validValues) {

		this.mValidValues = validValues;

	}

	public PcdataXmlElement set(String value) throws WebDAVSerializerException {
		if (!isValidValue(value)) throw new WebDAVSerializerException("Invalid value.");
		mValue = value;
		return this;
	}

	private boolean isValidValue(String value) {
		if (mValidValues == null) return true;
		for (String validValue : mValidValues) {
			// A null entry allows a null value; other entries compare with equals, so {"yes",
			// "no"} accepts "yes" but not "Yes".
			if (validValue == null && value == null) return true;
			if (validValue != null && validValue.equals(value)) return true;
		}
		return false;
	}

	@Override
	protected void onFinalizeDeserialize(Vector<WebDAVXmlElement> childs) throws WebDAVSerializerException {
		throw new WebDAVSerializerException("Unexpected value");
	}

	@Override
	protected void checkValues() throws WebDAVSerializerException {

        // Checked again here because mValue is an inherited field that code other than set can
        // write.
        if (!isValidValue(this.mValue))
            throw new WebDAVSerializerException("Unexpected value");

		// Either we have no child element array, or it is empty; otherwise we have
		// an error
		if (mChilds != null && mChilds.size() > 0) throw new WebDAVSerializerException("Unexpected value");

	}

    @Override
    public Vector<WebDAVXmlElement> getChilds() {
        return null;
    }

}
