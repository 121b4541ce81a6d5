package com.obtazo.android.webdavbrowser.serializer.exception;

/**
 * Subclass of SerializerException and caught by any base-type handler. A dedicated catch for it
 * must appear before the SerializerException catch, or compilation fails.
 */
public class SerializerNodeMismatchException extends SerializerException {

    /**
     * Constructs a new {@code SerializerNodeMismatchException} that includes the current stack trace.
     */
    public SerializerNodeMismatchException() {
    }

    /**
     * Constructs a new {@code SerializerNodeMismatchException} with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public SerializerNodeMismatchException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code SerializerNodeMismatchException} with the current stack trace and the
     * specified cause.
     *
     * @param throwable
     *            the cause of this exception.
     */
    public SerializerNodeMismatchException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructs a new {@code SerializerNodeMismatchException} with the current stack trace, the
     * specified detail message and the specified cause.
     *
     * @param detailMessage
     *            the detail message for this exception.
     * @param throwable
     *            the cause of this exception.
     */
    public SerializerNodeMismatchException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
