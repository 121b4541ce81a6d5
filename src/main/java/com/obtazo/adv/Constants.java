/*
 * Shared constants for the ad module: one request code in a nested class, and for each ad format a
 * pair of ad unit IDs, one suffixed _TEST and one _COMMON or unsuffixed.
 */
package com.obtazo.adv;

public class Constants {
    public static class RequestCode {
        public static final int MANAGE_SUBSCRIPTION = 3;
    }

    public static final String AD_GOOGLE_APP_ID = "YOUR_AD_GOOGLE_APP_ID";
    public static final String AD_GOOGLE_UNIT_ID_BANNER_TEST = "ca-app-pub-3940256099942544/6300978111";
    public static final String AD_GOOGLE_UNIT_ID_BANNER_COMMON = "YOUR_AD_GOOGLE_UNIT_ID_BANNER";
    public static final String AD_GOOGLE_UNIT_ID_INTERSTITIAL_TEST = "ca-app-pub-3940256099942544/1033173712";
    public static final String AD_GOOGLE_UNIT_ID_INTERSTITIAL_COMMON = "YOUR_AD_GOOGLE_UNIT_ID_INTERSTITIAL";
    /**
     * The interstitial and open-app test entries hold the same ID string, so in testing both
     * formats load from one unit.
     */
    public static final String AD_GOOGLE_UNIT_ID_INTERSTITIAL_OPENAPP_TEST = "ca-app-pub-3940256099942544/1033173712";
    public static final String AD_GOOGLE_UNIT_ID_INTERSTITIAL_OPENAPP = "YOUR_AD_GOOGLE_UNIT_ID_INTERSTITIAL_OPENAPP";
    public static final String AD_GOOGLE_UNIT_ID_NATIVE_TEST = "ca-app-pub-3940256099942544/2247696110";
    public static final String AD_GOOGLE_UNIT_ID_NATIVE_COMMON = "YOUR_AD_GOOGLE_UNIT_ID_NATIVE";
    public static final String AD_GOOGLE_UNIT_ID_REWARD_TEST = "ca-app-pub-3940256099942544/5224354917";
    public static final String AD_GOOGLE_UNIT_ID_REWARDED_COMMON = "YOUR_AD_GOOGLE_UNIT_ID_REWARDED";
}
