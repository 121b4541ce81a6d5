/*
 * A SerializerException subtype for missing-node failures; its four constructors only pass message
 * and cause through, and catching SerializerException also catches it.
 */
package com.obtazo.android.serializer.exception;

public class SerializerMissingNodeException extends SerializerException {
    public SerializerMissingNodeException() {
        super();
    }

    public SerializerMissingNodeException(String message) {
        super(message);
    }

    public SerializerMissingNodeException(Throwable e) {
        super(e);
    }

    public SerializerMissingNodeException(String message, Throwable e) {
        super(message, e);
    }
}
