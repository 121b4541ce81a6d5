package com.obtazo.airborne.client;

/**
 * Thrown by the airborne client calls; the type tells the caller what went wrong.
 */
public class ABClientException extends Exception {

    public enum Type {
        GENERIC,
        INVALID_CONFIGURATION,
        ALREADY_CONNECTED,
        SERVER_NOT_AVAILABLE,
        NOT_CONNECTED
    }

    private static final long serialVersionUID = 1L;

    private final Type mType;

    public ABClientException(Type type) {
        super(type.toString());
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
