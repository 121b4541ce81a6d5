package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * Answer to a transfer request: accepted or not, and the offset to start from (bytes the receiver
 * already holds). Body: int cookie, byte accepted (1/0), long offset.
 */
public class TransferAckMessage extends Message {

    private final boolean mAcknowledged;
    private final int mCookie;
    private final long mOffset;

    public TransferAckMessage(boolean acknowledged, int cookie, long offset) {
        super(MessageType.TRANSFER_ACK, MessagePriority.HIGH);
        mAcknowledged = acknowledged;
        mCookie = cookie;
        mOffset = offset;
    }

    TransferAckMessage(MessageHeader header, ByteBuffer buffer) {
        super(MessageType.TRANSFER_ACK, MessagePriority.HIGH);
        mCookie = buffer.getInt();
        mAcknowledged = buffer.get() != 0;
        mOffset = buffer.getLong();
    }

    public int getCookie() {
        return mCookie;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public long getOffset() {
        return mOffset;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mCookie);
        buffer.put((byte) (mAcknowledged ? 1 : 0));
        buffer.putLong(mOffset);
    }
}
