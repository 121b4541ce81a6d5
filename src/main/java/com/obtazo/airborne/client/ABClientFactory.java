package com.obtazo.airborne.client;

import android.content.Context;

/**
 * Makes the client; ABClient itself is package-private.
 */
public final class ABClientFactory {

    private ABClientFactory() {
    }

    public static IABClient CreateClient(int appId, Context context) throws ABClientException {
        return new ABClient(appId, context);
    }
}
