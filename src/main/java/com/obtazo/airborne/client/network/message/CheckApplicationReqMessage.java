package com.obtazo.airborne.client.network.message;

import com.obtazo.airborne.client.CheckApplicationReason;

import java.nio.ByteBuffer;

/**
 * Asks the server about an application. Body: int application id, int reason index.
 */
public class CheckApplicationReqMessage extends Message {

    private final int mId;
    private final CheckApplicationReason mReason;

    public CheckApplicationReqMessage(int id, CheckApplicationReason reason) {
        super(MessageType.CHECKAPP_REQ, MessagePriority.NORMAL);
        mId = id;
        mReason = reason;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mId);
        buffer.putInt(mReason.index());
    }
}
