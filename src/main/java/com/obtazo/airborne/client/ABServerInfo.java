package com.obtazo.airborne.client;

import java.io.Serializable;

/**
 * A discovered server as the app sees it; sent in the ON_SERVER broadcasts. Two infos are equal when
 * id, app id, name and host are; the connected flag is left out.
 */
public class ABServerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int mId;
    private final int mAppId;
    private final String mInstanceName;
    private final String mHost;
    private volatile boolean mIsConnected;

    public ABServerInfo(int id, int appId, String instanceName, String host) {
        mId = id;
        mAppId = appId;
        mInstanceName = instanceName;
        mHost = host;
    }

    public int getId() {
        return mId;
    }

    public String getInstanceName() {
        return mInstanceName;
    }

    public String getHost() {
        return mHost;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void setIsConnected(boolean connected) {
        mIsConnected = connected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ABServerInfo)) {
            return false;
        }
        ABServerInfo other = (ABServerInfo) o;
        return mId == other.mId && mAppId == other.mAppId
                && String.valueOf(mInstanceName).equals(String.valueOf(other.mInstanceName))
                && String.valueOf(mHost).equals(String.valueOf(other.mHost));
    }

    @Override
    public int hashCode() {
        return (mId * 31 + mAppId) * 31 + String.valueOf(mHost).hashCode();
    }
}
