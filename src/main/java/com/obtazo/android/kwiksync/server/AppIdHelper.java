package com.obtazo.android.kwiksync.server;

import android.content.Context;

/**
 * The airborne app id that this app discovers PCs with and reports to them in its device info:
 * 305, the PC-sync app (WifiSyncApplication uses the same id).
 */
public final class AppIdHelper {

    private static final int PC_SYNC_APP_ID = 305;

    private AppIdHelper() {
    }

    public static int getAppId(Context context) {
        return PC_SYNC_APP_ID;
    }
}
