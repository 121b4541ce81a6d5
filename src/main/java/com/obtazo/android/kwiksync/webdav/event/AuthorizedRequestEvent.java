package com.obtazo.android.kwiksync.webdav.event;

/**
 * Asks whether a computer that is not on the white list may use the WebDAV drive.
 */
public class AuthorizedRequestEvent implements IRequestEvent {
    private final String mHostAddress;
    private volatile boolean mAllowed;
    private volatile boolean mAnswered;

    public AuthorizedRequestEvent(String hostAddress) {
        mHostAddress = hostAddress;
    }

    public String getHostAddress() {
        return mHostAddress;
    }

    @Override
    public boolean isAllowed() {
        return mAllowed;
    }

    @Override
    public void setIsAllowed(boolean allowed) {
        mAllowed = allowed;
        mAnswered = true;
    }

    @Override
    public boolean isAnswered() {
        return mAnswered;
    }
}
