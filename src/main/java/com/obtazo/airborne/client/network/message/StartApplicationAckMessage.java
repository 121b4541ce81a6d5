/*
 * Decodes the server's report of an application start: 9 body bytes, read in the same order write
 * emits them.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * The server reports an application start. Body: int application id, byte started (1/0), int
 * result code.
 */
public class StartApplicationAckMessage extends Message {

    private final int mNeroAppId;
    private final boolean mStarted;
    private final int mResultCode;

    StartApplicationAckMessage(MessageHeader header, ByteBuffer buffer) {
        super(MessageType.STARTAPP_ACK, MessagePriority.NORMAL);
        mNeroAppId = buffer.getInt();
        // Any nonzero byte means started.
        mStarted = buffer.get() != 0;
        mResultCode = buffer.getInt();
    }

    public int getNeroAppId() {
        return mNeroAppId;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public int getResultCode() {
        return mResultCode;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mNeroAppId);
        buffer.put((byte) (mStarted ? 1 : 0));
        buffer.putInt(mResultCode);
    }
}
