/*
 * Checked base exception for serializer errors. The invalid-type, missing-node and node-mismatch
 * exceptions extend it, so one catch handles all of them.
 */
package com.obtazo.android.serializer.exception;

public class SerializerException extends Exception {
    public SerializerException() {
        super();
    }

    public SerializerException(String message) {
        super(message);
    }

    public SerializerException(Throwable e) {
        super(e);
    }

    public SerializerException(String message, Throwable e) {
        super(message, e);
    }
}
