package org.cybergarage.upnp;

/**
 * Stand-in (CyberLink replacement, see UPnP): the outcome of the last control action, an HTTP or
 * UPnP error code and its text.
 */
public class UPnPStatus {

    private final int mCode;
    private final String mDescription;

    UPnPStatus(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
