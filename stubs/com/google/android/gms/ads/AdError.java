/*
 * Stand-in for the Google Mobile Ads SDK (not served in a usable version): no ad network is
 * reached and no ad is ever served; every load reports "no fill" on the main thread.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;
    private final String mMessage;

    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
