package com.obtazo.adv.google;

import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Keeps an app-open ad for one unit id: open() fetches one and shows it once it is there, close()
 * drops it.
 */
public class AppOpenManager {
    private final Context mContext;
    private final String mUnitId;
    private GoogleOpenAppAD mOpenAppAD;

    public AppOpenManager(Context context, String unitId) {
        mContext = context;
        mUnitId = unitId;
    }

    public void open() {
        if (mOpenAppAD == null) {
            mOpenAppAD = new GoogleOpenAppAD(mContext, mUnitId, new FullScreenContentCallback() {
            });
        }
        mOpenAppAD.load();
        mOpenAppAD.show();
    }

    public void close() {
        if (mOpenAppAD != null) {
            mOpenAppAD.destroy();
            mOpenAppAD = null;
        }
    }
}
