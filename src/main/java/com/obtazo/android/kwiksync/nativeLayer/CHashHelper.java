/*
 * Wraps a native hash object for one HashType. init creates it and keeps its handle, put feeds
 * bytes into it, and getHash reads the digest string and caches it in value, so getValue can
 * return it again without calling native code.
 */
package com.obtazo.android.kwiksync.nativeLayer;

import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;

public class CHashHelper {

    /**
     * -1 means no native object exists; init returns false when native_create gives back -1.
     */
    private long nativeHandle = -1;

    public CHashHelper(CEnumObject.HashType hashType) {
        this.hashType = hashType;
    }

    private CEnumObject.HashType hashType;

    private native long native_create(CEnumObject.HashType hashType);

    public boolean init() {
        nativeHandle = native_create(hashType);
        return -1 != nativeHandle;
    }

    private native void native_destory();

    public void uninit() {
        native_destory();
    }

    private native boolean native_put(byte[] data, int size);

    public boolean put(byte[] data, int size) {
        return native_put(data, size);
    }

    private native String native_getHash();

    /**
     * This stays empty until getHash is called for the first time.
     */
    private String value = "";

    public String getValue() {
        return value;
    }

    private void setValue(String value) {
        this.value = value;
    }

    /**
     * Each call reads the hash from native code again and overwrites the cached value before
     * returning it.
     */
    public String getHash() {
        setValue(native_getHash());
        return getValue();
    }
}
