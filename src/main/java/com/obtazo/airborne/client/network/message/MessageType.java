package com.obtazo.airborne.client.network.message;

/**
 * Message types and their numbers on the wire (the int after the client id in the header).
 */
public enum MessageType {
    HELLO(1),
    TEXT(2),
    PROGRESS(3),
    TRANSFER_REQ(4),
    TRANSFER_DATA(5),
    TRANSFER_ACK(6),
    TRANSFER_CANCEL(7),
    CONTROL_KEY(8),
    CHECKAPP_REQ(9),
    CHECKAPP_ACK(10),
    STARTAPP_ACK(11);

    private final int mIndex;

    MessageType(int index) {
        mIndex = index;
    }

    public int index() {
        return mIndex;
    }

    /**
     * @return the type of a wire number, or null for an unknown one
     */
    public static MessageType fromIndex(int index) {
        for (MessageType t : values()) {
            if (t.mIndex == index) {
                return t;
            }
        }
        return null;
    }
}
