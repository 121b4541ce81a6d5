/*
 * Decodes the server's check-application answer from a buffer positioned just past the header.
 * write emits the same fields in the same order.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * The server's answer to CHECKAPP_REQ. Body: int application id, byte success (1/0).
 */
public class CheckApplicationAckMessage extends Message {

    private final int mNeroAppId;
    private final boolean mSuccess;

    CheckApplicationAckMessage(MessageHeader header, ByteBuffer buffer) {
        super(MessageType.CHECKAPP_ACK, MessagePriority.NORMAL);
        mNeroAppId = buffer.getInt();
        // Any nonzero byte counts as success, while write only ever emits 1 or 0.
        mSuccess = buffer.get() != 0;
    }

    public int getNeroAppId() {
        return mNeroAppId;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mNeroAppId);
        buffer.put((byte) (mSuccess ? 1 : 0));
    }
}
