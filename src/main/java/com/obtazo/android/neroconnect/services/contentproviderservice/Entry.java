/*
 * Holds one named column value for XML transfer: plain strings are stored as given, while byte
 * arrays are stored Base64-encoded and tagged with the blob type marker. Callers build entries
 * through the two factory methods, then read them back with getString, or with getBlob, which
 * reverses the encoding.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice;

import com.obtazo.android.neroconnect.services.contentproviderservice.exceptions.ContentProviderServiceException;
import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;

import java.io.IOException;

import net.iharder.Base64;

@XmlRootElement(name = "entry", namespace = "urn:android.obtazo.com:xsd")
public class Entry {
    @XmlAttribute(name = "name")
    public String mName;

    @XmlAttribute(name = "type")
    public String mType;

    @XmlValue
    public String mValue;

    /**
     * Plain string entries carry a null type, so they have no type marker.
     */
    protected static final String VALUE_TYPE_STRING = null;
    protected static final String VALUE_TYPE_BASE64BLOB = "b";

    public static Entry createString(final String name,
                                     final String value) {
        Entry entry = new Entry();
        entry.mName = name;
        entry.mValue = value;
        entry.mType = Entry.VALUE_TYPE_STRING;
        return entry;
    }

    public static Entry createBlob(final String name,
                                   final byte[] value) {
        Entry entry = new Entry();
        entry.mName = name;
        // A null byte array leaves the value null instead of being encoded.
        entry.mValue = null;
        if (null != value) {
            entry.mValue = Base64.encodeBytes(value);
        }
        entry.mType = Entry.VALUE_TYPE_BASE64BLOB;
        return entry;
    }

    public String getString() throws ContentProviderServiceException {
        return mValue;
    }

    public byte[] getBlob() throws ContentProviderServiceException {
        try {
            // Decoding ignores mType, so the caller decides which getter to use; malformed Base64
            // surfaces as ContentProviderServiceException.
            byte[] bytes = Base64.decode(mValue);
            return bytes;
        } catch (IOException e) {
            throw new ContentProviderServiceException("Could not decode base64 blob.",
                                                      e);
        }
    }

    public boolean isBlob() {
        // Checked first because plain string entries carry a null type.
        if (null == mType) {
            return false;
        }
        if (mType.equals(Entry.VALUE_TYPE_BASE64BLOB)) {
            return true;
        }
        return false;
    }
}
