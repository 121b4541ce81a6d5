package com.obtazo.android.kwiksync.server;

import android.content.Context;

import com.obtazo.android.kwiksync.WifiSyncApplication;

/**
 * The airborne app id that this app discovers PCs with and reports to them in its device info:
 * the one the application holds (305, the PC-sync app).
 */
public final class AppIdHelper {

    private AppIdHelper() {
    }

    public static int getAppId(Context context) {
        return ((WifiSyncApplication) context.getApplicationContext()).getAppId();
    }
}
