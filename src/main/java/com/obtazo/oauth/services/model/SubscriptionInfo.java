package com.obtazo.oauth.services.model;

/**
 * The encrypted store-purchase report sent to the account server.
 */
public class SubscriptionInfo {
    private String info;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
