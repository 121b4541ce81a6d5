package com.obtazo.airborne.client.discovery;

import android.content.Context;

/**
 * Makes the discovery client of an app id: UPnP discovery, or null for an invalid (non-positive)
 * app id.
 */
public final class DiscoveryFactory {

    private DiscoveryFactory() {
    }

    public static IDiscoveryClient CreateClient(int appId, IDiscoveryCallback callback, Context context) {
        if (appId <= 0) {
            return null;
        }
        return new UPnPDiscoveryClient(appId, callback, context);
    }
}
