package com.obtazo.airborne.client.network.message;

import com.obtazo.airborne.client.ControlKeys;

import java.nio.ByteBuffer;

/**
 * A remote-control key for the server. Body: int key index.
 */
public class ControlKeyMessage extends Message {

    private final ControlKeys mKey;

    public ControlKeyMessage(ControlKeys key) {
        super(MessageType.CONTROL_KEY, MessagePriority.HIGH);
        mKey = key;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mKey.index());
    }
}
