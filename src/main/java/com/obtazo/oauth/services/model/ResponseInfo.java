package com.obtazo.oauth.services.model;

/**
 * The envelope every account-server reply comes in; code 0 is success.
 */
public class ResponseInfo<T> {
    private int code;
    private String message;
    private T result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }
}
