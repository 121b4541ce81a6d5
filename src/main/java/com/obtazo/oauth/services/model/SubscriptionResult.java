package com.obtazo.oauth.services.model;

/**
 * The account server's answer to a store-purchase report.
 */
public class SubscriptionResult {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
