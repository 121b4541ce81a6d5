/*
 * A peer as Gson reads and writes it, with the JSON keys fixed by SerializedName. The type is kept
 * as its raw int and turned into a DeviceType only on read. getHost combines ip and port into the
 * base URL used to reach the peer.
 */
package com.obtazo.common.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A peer that files can be sent to: what NSD, a QR code or the info exchange tell about it.
 */
public class Device implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("ip")
    private String ip;
    @SerializedName("port")
    private int port;
    @SerializedName("type")
    private int type;
    @SerializedName("required_version")
    private String requiredVersion;
    /**
     * Null when the JSON had no "services" key. The getter hands out this list itself.
     */
    @SerializedName("services")
    private ArrayList<ApiServiceVersion> serviceVersions;
    /**
     * Transient, so Gson and Java serialization both skip it. A copy made that way reads false.
     */
    private transient boolean fromQRCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Out-of-range values read as Android. For example, a stored 7 gives Android here, while
     * getDeviceType still returns 7.
     */
    public DeviceType getType() {
        return DeviceType.fromValue(type);
    }

    public void setType(DeviceType type) {
        // Stores the ordinal; null is stored as 0, which reads back as Android.
        this.type = type == null ? 0 : type.ordinal();
    }

    /**
     * The wire value of the type, as DeviceType.fromValue takes it.
     */
    public int getDeviceType() {
        return type;
    }

    public String getRequiredVersion() {
        return requiredVersion;
    }

    public void setRequiredVersion(String requiredVersion) {
        this.requiredVersion = requiredVersion;
    }

    public ArrayList<ApiServiceVersion> getServiceVersions() {
        return serviceVersions;
    }

    public void setServiceVersions(ArrayList<ApiServiceVersion> serviceVersions) {
        this.serviceVersions = serviceVersions;
    }

    public boolean isFromQRCode() {
        return fromQRCode;
    }

    public void setFromQRCode(boolean fromQRCode) {
        this.fromQRCode = fromQRCode;
    }

    /**
     * Base URL of the peer's file server.
     */
    public String getHost() {
        return "http://" + ip + ":" + port;
    }

    public static class ApiServiceVersion implements Serializable {
        @SerializedName("name")
        private String name;
        @SerializedName("version")
        private String version;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
