package com.obtazo.android.webdavbrowser.serializer.exception;

/**
 * Subclass of SerializerException. In a catch sequence it must come before SerializerException,
 * because a catch placed after its supertype is a compile-time error.
 */
public class SerializerInvalidTypeException extends SerializerException {

    /**
     * Constructs a new {@code SerializerInvalidTypeException} that includes the current stack trace.
     */
    public SerializerInvalidTypeException() {
    }

    /**
     * Constructs a new {@code SerializerInvalidTypeException} with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public SerializerInvalidTypeException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code SerializerInvalidTypeException} with the current stack trace and the
     * specified cause.
     *
     * @param throwable
     *            the cause of this exception.
     */
    public SerializerInvalidTypeException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructs a new {@code SerializerInvalidTypeException} with the current stack trace, the
     * specified detail message and the specified cause.
     *
     * @param detailMessage
     *            the detail message for this exception.
     * @param throwable
     *            the cause of this exception.
     */
    public SerializerInvalidTypeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }


}
