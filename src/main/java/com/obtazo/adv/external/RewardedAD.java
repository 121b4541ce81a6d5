package com.obtazo.adv.external;

import android.app.Activity;

import java.util.Map;

/**
 * A rewarded video ad of one ad network.
 */
public interface RewardedAD {
    void load();

    void show(Activity activity, RewardedADListener listener);

    void show();

    String getECPMLevel();

    int getECPM();

    long getExpireTimestamp();

    boolean hasShown();

    Map<String, String> getExts();
}
