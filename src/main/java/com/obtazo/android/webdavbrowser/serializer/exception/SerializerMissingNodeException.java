package com.obtazo.android.webdavbrowser.serializer.exception;

/**
 * Subclass of SerializerException, so a handler for the base type also receives it. To treat it
 * separately, catch it first, since the reverse order does not compile.
 */
public class SerializerMissingNodeException extends SerializerException {

    /**
     * Constructs a new {@code SerializerMissingNodeException} that includes the current stack trace.
     */
    public SerializerMissingNodeException() {
    }

    /**
     * Constructs a new {@code SerializerMissingNodeException} with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public SerializerMissingNodeException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code SerializerMissingNodeException} with the current stack trace and the
     * specified cause.
     *
     * @param throwable
     *            the cause of this exception.
     */
    public SerializerMissingNodeException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructs a new {@code SerializerMissingNodeException} with the current stack trace, the
     * specified detail message and the specified cause.
     *
     * @param detailMessage
     *            the detail message for this exception.
     * @param throwable
     *            the cause of this exception.
     */
    public SerializerMissingNodeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
