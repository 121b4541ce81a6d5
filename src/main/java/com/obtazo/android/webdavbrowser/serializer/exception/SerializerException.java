package com.obtazo.android.webdavbrowser.serializer.exception;

/**
 * Checked base type for serializer failures, so callers must catch or declare it. getAccessFlags
 * throws it for an unsupported access type. Catching it also covers the invalid-type, missing-node
 * and node-mismatch subclasses.
 */
public class SerializerException extends Exception {

    /**
     * Constructs a new {@code SerializerException} that includes the current stack trace.
     */
    public SerializerException() {
    }

    /**
     * Constructs a new {@code SerializerException} with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public SerializerException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code SerializerException} with the current stack trace and the
     * specified cause.
     *
     * @param throwable
     *            the cause of this exception.
     */
    public SerializerException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructs a new {@code SerializerException} with the current stack trace, the
     * specified detail message and the specified cause.
     *
     * @param detailMessage
     *            the detail message for this exception.
     * @param throwable
     *            the cause of this exception.
     */
    public SerializerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
