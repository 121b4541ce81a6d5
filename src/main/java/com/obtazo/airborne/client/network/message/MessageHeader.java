/*
 * Parses the fixed message header from a buffer and supplies the length-prefixed string and byte
 * helpers used by every message body. read consumes exactly 40 + 3×4 = 52 bytes, leaving the
 * buffer at the body. Each put helper writes an int length and then the bytes, and the matching
 * get helper reads them back the same way.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * The 52-byte message header: 40 bytes client id (zero padded), then big-endian ints type,
 * version and total size (header included).
 */
public class MessageHeader {

    private final String mClientId;
    private final MessageType mType;
    private final int mVersion;
    private final int mSize;

    private MessageHeader(String clientId, MessageType type, int version, int size) {
        mClientId = clientId;
        mType = type;
        mVersion = version;
        mSize = size;
    }

    public static MessageHeader read(ByteBuffer buffer) {
        byte[] id = new byte[40];
        buffer.get(id);
        int length = 0;
        // The id ends at the first zero byte. An id "abc" followed by zero padding gives length 3;
        // forty nonzero bytes give length 40.
        while (length < id.length && id[length] != 0) {
            length++;
        }
        MessageType type = MessageType.fromIndex(buffer.getInt());
        int version = buffer.getInt();
        int size = buffer.getInt();
        // Decoded with the platform's default charset, not the explicit UTF-8 the body helpers
        // use.
        return new MessageHeader(new String(id, 0, length), type, version, size);
    }

    public String getClientId() {
        return mClientId;
    }

    /**
     * @return the type, or null for an unknown type number
     */
    public MessageType getType() {
        return mType;
    }

    public int getVersion() {
        return mVersion;
    }

    public int getSize() {
        return mSize;
    }

    static void putString(ByteBuffer buffer, String value) {
        // null is written as length 0, so it reads back as an empty string, not null.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    static String getString(ByteBuffer buffer) {
        return new String(getBytes(buffer), java.nio.charset.StandardCharsets.UTF_8);
    }

    static void putBytes(ByteBuffer buffer, byte[] bytes) {
        buffer.putInt(bytes == null ? 0 : bytes.length);
        if (bytes != null) {
            buffer.put(bytes);
        }
    }

    static byte[] getBytes(ByteBuffer buffer) {
        int length = buffer.getInt();
        // A negative length, or one larger than what is left, throws before allocating. For
        // example, a length of 1000 with 10 bytes remaining is rejected.
        if (length < 0 || length > buffer.remaining()) {
            throw new java.nio.BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }
}
