package com.obtazo.uicommon.fragment.model;

import java.io.Serializable;

/**
 * What the about screen shows of an app: its icon, name and version. It travels in the
 * fragment's arguments.
 */
public class AboutInfo implements Serializable {
    private final int mIconResId;
    private final String mAppName;
    private final String mAppVersion;

    public AboutInfo(int iconResId, String appName, String appVersion) {
        mIconResId = iconResId;
        mAppName = appName;
        mAppVersion = appVersion;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppVersion() {
        return mAppVersion;
    }
}
