/*
 * A SerializerException subtype that lets callers catch invalid-type failures apart from other
 * serializer errors, while a catch of the base type still handles it.
 */
package com.obtazo.android.serializer.exception;

public class SerializerInvalidTypeException extends SerializerException {
    public SerializerInvalidTypeException() {
        super();
    }

    public SerializerInvalidTypeException(String message) {
        super(message);
    }

    public SerializerInvalidTypeException(Throwable e) {
        super(e);
    }

    public SerializerInvalidTypeException(String message, Throwable e) {
        super(message, e);
    }
}
