package com.obtazo.airborne.client;

/**
 * Why the client asks the server about an application (CHECKAPP_REQ body: the reason's index).
 */
public enum CheckApplicationReason {
    CHECK(0), START(1);

    private final int mIndex;

    CheckApplicationReason(int index) {
        mIndex = index;
    }

    public int index() {
        return mIndex;
    }
}
