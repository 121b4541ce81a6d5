/*
 * Encodes and decodes a transfer announcement. The decoding constructor reads the fields in
 * exactly the order write puts them. The cookie is the id that the data, ack and cancel messages
 * refer back to.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * Announces a transfer. Body: int cookie (transfer id), string name, string mime type (this app
 * puts a JSON description there), long size, int hash type, int length + hash bytes.
 */
public class TransferRequestMessage extends Message {

    private final String mName;
    private final String mMimeType;
    private final long mSize;
    private final HashType mHashType;
    private final byte[] mHash;
    private final int mCookie;

    public TransferRequestMessage(String name, String mimeType, long size, HashType hashType, byte[] hash, int cookie) {
        super(MessageType.TRANSFER_REQ, MessagePriority.NORMAL);
        mName = name;
        mMimeType = mimeType;
        mSize = size;
        mHashType = hashType;
        mHash = hash;
        mCookie = cookie;
    }

    /**
     * Reads in wire order, with the cookie first, which differs from the public constructor's
     * parameter order.
     */
    TransferRequestMessage(MessageHeader header, ByteBuffer buffer) {
        super(MessageType.TRANSFER_REQ, MessagePriority.NORMAL);
        mCookie = buffer.getInt();
        mName = MessageHeader.getString(buffer);
        mMimeType = MessageHeader.getString(buffer);
        mSize = buffer.getLong();
        // fromIndex yields NONE for any number.
        mHashType = HashType.fromIndex(buffer.getInt());
        mHash = MessageHeader.getBytes(buffer);
    }

    public int getCookie() {
        return mCookie;
    }

    public String getName() {
        return mName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public long getSize() {
        return mSize;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mCookie);
        // A null name or mime type goes out as length 0 and is decoded as an empty string.
        MessageHeader.putString(buffer, mName);
        MessageHeader.putString(buffer, mMimeType);
        buffer.putLong(mSize);
        buffer.putInt(mHashType.index());
        // A null hash is sent as length 0.
        MessageHeader.putBytes(buffer, mHash);
    }
}
