package com.obtazo.airborne.client.network;

/**
 * A server found by discovery: its id, shown name, host, message port and the discovery device
 * name (the UPnP UDN) used to reach its control service again.
 */
public class ServerConfig {

    private final int mId;
    private final String mInstanceName;
    private final String mHost;
    private final int mPort;
    private final String mDeviceName;

    public ServerConfig(int id, String instanceName, String host, int port, String deviceName) {
        mId = id;
        mInstanceName = instanceName;
        mHost = host;
        mPort = port;
        mDeviceName = deviceName;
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

    public int getPort() {
        return mPort;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
