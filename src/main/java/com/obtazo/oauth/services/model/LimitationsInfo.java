/*
 * Maps the limitations JSON as a three-level tree, read as
 * getFuncValues().getRemoveAdsInfo().isValue().
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

/**
 * What the account may do; remove_ads tells whether it has ad removal.
 */
public class LimitationsInfo {
    @SerializedName("func_values")
    private FuncValues funcValues;

    /**
     * Returns null when the JSON has no func_values; getRemoveAdsInfo likewise returns null when
     * remove_ads is absent.
     */
    public FuncValues getFuncValues() {
        return funcValues;
    }

    public static class FuncValues {
        @SerializedName("remove_ads")
        private RemoveAdsInfo removeAdsInfo;

        public RemoveAdsInfo getRemoveAdsInfo() {
            return removeAdsInfo;
        }
    }

    public static class RemoveAdsInfo {
        /**
         * Read from the JSON key value; it stays false when that key is missing.
         */
        private boolean value;

        public boolean isValue() {
            return value;
        }
    }
}
