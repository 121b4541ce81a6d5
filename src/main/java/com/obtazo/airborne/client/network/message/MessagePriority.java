package com.obtazo.airborne.client.network.message;

/**
 * Send order of queued messages: a lower index goes first.
 */
public enum MessagePriority {
    HIGH(0),
    NORMAL(1),
    LOW(2);

    private final int mIndex;

    MessagePriority(int index) {
        mIndex = index;
    }

    public int index() {
        return mIndex;
    }
}
