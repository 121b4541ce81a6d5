/*
 * Encodes and decodes one chunk of a transfer's bytes at a given offset. It is built with LOW
 * priority, so queued HIGH and NORMAL messages go ahead of it.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * A chunk of a transfer. Body: int cookie, long offset, int size, the bytes.
 */
public class TransferDataMessage extends Message {

    private final int mCookie;
    private final long mOffset;
    private final byte[] mData;

    public TransferDataMessage(int cookie, long offset, byte[] data) {
        super(MessageType.TRANSFER_DATA, MessagePriority.LOW);
        mCookie = cookie;
        mOffset = offset;
        mData = data;
    }

    TransferDataMessage(MessageHeader header, ByteBuffer buffer) {
        // Arguments are read left to right: the cookie, then the offset, then the length-prefixed
        // bytes. A bad length throws BufferUnderflowException.
        this(buffer.getInt(), buffer.getLong(), MessageHeader.getBytes(buffer));
    }

    public int getCookie() {
        return mCookie;
    }

    public long getOffset() {
        return mOffset;
    }

    public int getSize() {
        return mData.length;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mCookie);
        buffer.putLong(mOffset);
        // The body's size field is the length prefix that putBytes writes. Null data is sent as
        // size 0.
        MessageHeader.putBytes(buffer, mData);
    }
}
