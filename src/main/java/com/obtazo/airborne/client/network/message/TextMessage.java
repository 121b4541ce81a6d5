/*
 * Encodes and decodes a numbered text. The body is the id followed by a length-prefixed UTF-8
 * string.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * A text (JSON command or answer). Body: int id, int length + UTF-8 text.
 */
public class TextMessage extends Message {

    private final int mId;
    private final String mText;

    public TextMessage(int id, String text) {
        super(MessageType.TEXT, MessagePriority.NORMAL);
        mId = id;
        mText = text;
    }

    TextMessage(MessageHeader header, ByteBuffer buffer) {
        // Java evaluates arguments left to right, so the id is read before the string, matching
        // the wire order.
        this(buffer.getInt(), MessageHeader.getString(buffer));
    }

    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mId);
        MessageHeader.putString(buffer, mText);
    }
}
