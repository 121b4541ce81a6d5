package com.obtazo.android.kwiksync.http.service.entity;

/**
 * The answer of /deviceInfo: the device's name and id, its storage, its media counts and the
 * address of its WebDAV drive.
 */
public class DeviceInfo {
    private String name;
    private Capacity capacity;
    private FileCountInfo fileCount;
    private String webDavUrl;
    private String deviceId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Capacity getCapacity() {
        return capacity;
    }

    public void setCapacity(Capacity capacity) {
        this.capacity = capacity;
    }

    public FileCountInfo getFileCount() {
        return fileCount;
    }

    public void setFileCount(FileCountInfo fileCount) {
        this.fileCount = fileCount;
    }

    public String getWebDavUrl() {
        return webDavUrl;
    }

    public void setWebDavUrl(String webDavUrl) {
        this.webDavUrl = webDavUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
