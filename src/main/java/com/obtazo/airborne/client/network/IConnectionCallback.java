package com.obtazo.airborne.client.network;

/**
 * Told when the connection to a server has been torn down.
 */
public interface IConnectionCallback {
    void onDisconnect(int serverId);
}
