package com.obtazo.airborne.client.util;

/**
 * Connection events, delivered by ABConnectReceiver with the server id.
 */
public interface IABConnectNotify {

    void onConnect(int serverId);

    void onDisconnect(int serverId);

    void onConnectError(int serverId);

    void onAuthenticationNeeded(int serverId);

    void onHeartBeatTimeout(int serverId);
}
