package com.obtazo.airborne.client.util;

import com.obtazo.airborne.client.ABServerInfo;

/**
 * These callbacks are delivered by ABDiscoveryReceiver. onServer fires only for servers not
 * already listed.
 */
public interface IABDiscoveryNotify {

    /**
     * Called when a server is discovered
     */
    public void onServer(ABServerInfo server);

    /**
     * Called when a server is lost (goes offline)
     */
    public void onServerLost(int id);

    /**
     * Called when a server is not compatible
     */
    public void onInCapabilityServer(ABServerInfo server);

}
