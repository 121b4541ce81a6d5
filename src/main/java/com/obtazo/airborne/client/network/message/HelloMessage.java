/*
 * Carries no body, so decoding reads nothing and leaves the buffer position where the header
 * ended.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.ByteBuffer;

/**
 * Sign of life, both ways; no body.
 */
public class HelloMessage extends Message {

    public HelloMessage() {
        super(MessageType.HELLO, MessagePriority.HIGH);
    }

    HelloMessage(MessageHeader header, ByteBuffer buffer) {
        this();
    }

    @Override
    protected void write(ByteBuffer buffer) {
    }
}
