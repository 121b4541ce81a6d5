/*
 * Builds a fixed JSON object naming the store and the purchased function; every call yields the
 * same string.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * What this app reports after an ad-removal purchase in the store.
 */
public class AppStoreSubscriptionInfo {
    private static final String STORE = "google_play";
    private static final String FUNCTION = "remove_ads";

    @SerializedName("store")
    private final String store = STORE;
    @SerializedName("function")
    private final String function = FUNCTION;

    /**
     * Gson writes both final fields under their serialized names, store and function.
     */
    public static String getInstanceWithJson() {
        return new Gson().toJson(new AppStoreSubscriptionInfo());
    }
}
