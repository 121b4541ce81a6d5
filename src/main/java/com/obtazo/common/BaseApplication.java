package com.obtazo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.common.router.RouterRegistry;

import java.util.UUID;

/**
 * The app's one Application object as the common library sees it. It extends the PC-sync app's
 * Application, so both generations share one object: MainApplication, BaseApplication,
 * WifiSyncApplication and SyncApplication each run their onCreate once, in that chain.
 */
public class BaseApplication extends WifiSyncApplication {
    private static final String PREF_FILE = "common_base_application";
    private static final String KEY_PHONE_IDENTITY = "phone_identity";
    private static final String KEY_SDCARD_PERMISSION_URI = "sdcard_permission_uri";

    private static BaseApplication sInstance;

    public static BaseApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        // The route tables go in before any part of the chain starts ARouter, since ARouter
        // finds no dex to scan for them here.
        RouterRegistry.register();
        sInstance = this;
        super.onCreate();
        ARouter.init(this);
    }

    private SharedPreferences getBasePrefs() {
        return getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * An id for this installation, made once and kept; peers know the phone by it.
     */
    public synchronized String getPhoneIdentity() {
        String identity = getBasePrefs().getString(KEY_PHONE_IDENTITY, null);
        if (TextUtils.isEmpty(identity)) {
            identity = UUID.randomUUID().toString();
            getBasePrefs().edit().putString(KEY_PHONE_IDENTITY, identity).commit();
        }
        return identity;
    }

    /**
     * The SD-card tree the user granted, or null.
     */
    public Uri getSDCardPermissionUri() {
        String uri = getBasePrefs().getString(KEY_SDCARD_PERMISSION_URI, null);
        return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
    }

    public void setSDCardPermissionUri(Uri uri) {
        getBasePrefs().edit().putString(KEY_SDCARD_PERMISSION_URI, uri == null ? null : uri.toString()).commit();
    }
}
