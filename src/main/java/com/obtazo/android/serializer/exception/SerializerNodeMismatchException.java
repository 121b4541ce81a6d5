/*
 * A SerializerException subtype for node-mismatch failures, kept distinct so callers can handle it
 * separately; each constructor forwards its message and cause to the base class unchanged.
 */
package com.obtazo.android.serializer.exception;

public class SerializerNodeMismatchException extends SerializerException {
    public SerializerNodeMismatchException() {
        super();
    }

    public SerializerNodeMismatchException(String message) {
        super(message);
    }

    public SerializerNodeMismatchException(Throwable e) {
        super(e);
    }

    public SerializerNodeMismatchException(String message, Throwable e) {
        super(message, e);
    }
}
