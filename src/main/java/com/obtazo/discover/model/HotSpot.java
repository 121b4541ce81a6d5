package com.obtazo.discover.model;

import com.google.gson.annotations.SerializedName;

/**
 * The access point this phone opened for pairing: its name and key.
 */
public class HotSpot {
    @SerializedName("ssid")
    private String ssid;
    @SerializedName("preSharedKey")
    private String preSharedKey;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPreSharedKey() {
        return preSharedKey;
    }

    public void setPreSharedKey(String preSharedKey) {
        this.preSharedKey = preSharedKey;
    }
}
