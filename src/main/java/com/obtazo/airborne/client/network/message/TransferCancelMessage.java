/*
 * Encodes and decodes a cancel for the transfer identified by its cookie; the body is a single
 * int.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * The receiver cancels a transfer. Body: int cookie.
 */
public class TransferCancelMessage extends Message {

    private final int mCookie;

    public TransferCancelMessage(int cookie) {
        super(MessageType.TRANSFER_CANCEL, MessagePriority.HIGH);
        mCookie = cookie;
    }

    TransferCancelMessage(MessageHeader header, ByteBuffer buffer) {
        // Consumes exactly the 4-byte cookie.
        this(buffer.getInt());
    }

    public int getCookie() {
        return mCookie;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mCookie);
    }
}
