package com.obtazo.oauth;

/**
 * A failed sign-in, account or subscription call. The action tells which step failed (0 token or
 * user info, 2 refresh); the code is the server's or "404" when it could not be reached.
 */
public class OAuthException extends Exception {
    private int mAction;
    private final String mCode;

    public OAuthException(String code, String message) {
        this(0, code, message);
    }

    public OAuthException(String message) {
        this(0, "", message);
    }

    public OAuthException(int action, String code, String message) {
        super(message);
        mAction = action;
        mCode = code;
    }

    public OAuthException(int action, String message) {
        this(action, "", message);
    }

    public int getAction() {
        return mAction;
    }

    public void setAction(int action) {
        mAction = action;
    }

    public String getCode() {
        return mCode;
    }
}
