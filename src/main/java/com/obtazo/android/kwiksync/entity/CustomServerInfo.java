/*
 * Pairs a server description from the client library with a connection status that can be changed.
 * Equality and hashing cover both parts, so two instances match only when server and status both
 * match.
 */
package com.obtazo.android.kwiksync.entity;

import com.obtazo.airborne.client.ABServerInfo;

public class CustomServerInfo {
	
	/**
	 * The three connection states a server entry can be in.
	 */
	public enum ConnectStatus{
		NotConnected,
		Connecting,
		Connected
	}
	
	ConnectStatus mStatus;
	ABServerInfo mABServerInfo;
	
	public CustomServerInfo(ABServerInfo mABServerInfo,
            ConnectStatus mActualStatus) {
        super();
        this.mABServerInfo = mABServerInfo;
        this.mStatus = mActualStatus;
    }

    public ConnectStatus getStatus() {
		return mStatus;
	}
	/**
	 * Both hashCode and equals read the status. Changing it on an instance already stored in a
	 * hash-based collection leaves the entry filed under its old hash.
	 */
	public void setStatus(ConnectStatus mStatus) {
		this.mStatus = mStatus;
	}
	public ABServerInfo getABServerInfo() {
		return mABServerInfo;
	}

    @Override
    public int hashCode() {
        // This is the usual 31-multiplier combination. With a null server and a null status the
        // result is 31*(31*1+0)+0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mABServerInfo == null) ? 0 : mABServerInfo.hashCode());
        result = prime * result + ((mStatus == null) ? 0 : mStatus.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CustomServerInfo other = (CustomServerInfo) obj;
        if (mABServerInfo == null) {
            if (other.mABServerInfo != null)
                return false;
        } else if (!mABServerInfo.equals(other.mABServerInfo))
            return false;
        // Enum constants are singletons, so a reference comparison is enough here. It also handles
        // a null on either side.
        if (mStatus != other.mStatus)
            return false;
        return true;
    }

	
}
