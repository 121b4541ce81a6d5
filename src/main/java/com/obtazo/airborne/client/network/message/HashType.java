package com.obtazo.airborne.client.network.message;

/**
 * Hash announced with a transfer request (wire: int index, then int length + hash bytes).
 */
public enum HashType {
    NONE(0);

    private final int mIndex;

    HashType(int index) {
        mIndex = index;
    }

    public int index() {
        return mIndex;
    }

    static HashType fromIndex(int index) {
        return NONE;
    }
}
