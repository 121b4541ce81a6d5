/*
 * Holds four descriptive strings for a media server, with getters, setters, a validity test and
 * field-by-field equality.
 */
package com.obtazo.airborne.client.util;

public class ABInCapabilityServer {

    /**
     * The fields start empty, so a default-valued instance fails isValid; the constructor can
     * still replace them with null.
     */
    private String mMediaServerDevice = "";
    private String mMediaServerFriendlyName = "";
    private String mMediaServerModelName = "";
    private String mMediaServerModeVersion = "";
    /* C-tor */
    public ABInCapabilityServer(String device, String fName, String modName, String modVer) {
        this.mMediaServerDevice       =    device;
        this.mMediaServerFriendlyName = fName;
        this.mMediaServerModelName    = modName;
        this.mMediaServerModeVersion  = modVer;
    }

    public String getMediaServerDevice() {
        return mMediaServerDevice;
    }

    public String getMediaServerFriendlyName() {
        return mMediaServerFriendlyName;
    }

    public String getMediaServerModelName() {
        return mMediaServerModelName;
    }

    public String getMediaServerModeVersion() {
        return mMediaServerModeVersion;
    }

    public void setMediaServerDevice(String mediaServerDevice) {
        this.mMediaServerDevice = mediaServerDevice;
    }

    public void setMediaServerFriendlyName(String mediaServerFriendlyName) {
        this.mMediaServerFriendlyName = mediaServerFriendlyName;
    }

    public void setMediaServerModelName(String mediaServerModelName) {
        this.mMediaServerModelName = mediaServerModelName;
    }

    public void setMediaServerModeVersion(String mediaServerModeVersion) {
        this.mMediaServerModeVersion = mediaServerModeVersion;
    }

    public boolean isValid () {
        // Returns true when the device, friendly name or model name is non-empty; for example
        // device "" and model name "X" gives true, while the version string is not consulted.
        if (!this.mMediaServerDevice.isEmpty() || !this.mMediaServerFriendlyName.isEmpty() || !this.mMediaServerFriendlyName.isEmpty() || !this.mMediaServerModelName.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ABInCapabilityServer) {
            ABInCapabilityServer other = (ABInCapabilityServer) obj;
            // Two servers are equal only when all four strings match exactly, each compared with
            // String.equals; a null field in this instance throws NullPointerException.
            if (!(this.getMediaServerModelName().equals(other.getMediaServerModelName()))
                   || !(this.getMediaServerFriendlyName().equals(other.getMediaServerFriendlyName()))
                   || !(this.getMediaServerDevice().equals(other.getMediaServerDevice()))
                   || !(this.getMediaServerModeVersion().equals(other.getMediaServerModeVersion()))) {
                return false;
            }
            return true;
        }
        return false;
    }

}
