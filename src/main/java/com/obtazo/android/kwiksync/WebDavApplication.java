/*
 * Holds the application Context in a lazily created, double-checked singleton so plain classes can
 * reach it.
 */
package com.obtazo.android.kwiksync;

import android.content.Context;

public class WebDavApplication {
    private volatile static WebDavApplication sInstance;
    private Context mContext;

    public static WebDavApplication getInstance() {
        if (sInstance == null) {
            synchronized (WebDavApplication.class) {
                if (sInstance == null)
                    sInstance = new WebDavApplication();
            }
        }
        return sInstance;
    }

    /**
     * init must run before WebDavServer.getInstance is first called, because that constructor
     * reads the context only once.
     */
    public void init(Context c) {
        mContext = c;
    }

    public Context getContext() {
        return mContext;
    }
}
