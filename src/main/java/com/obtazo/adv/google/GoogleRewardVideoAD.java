/*
 * Adapts a RewardedAd and its AdRequest, both passed to the package-private constructor, to the
 * RewardedAD interface. The load and both show methods have empty bodies, and the query methods
 * return fixed values: an empty eCPM level, -1 for eCPM and expiry, false for hasShown and null
 * for the extras map.
 */
package com.obtazo.adv.google;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.obtazo.adv.external.RewardedAD;
import com.obtazo.adv.external.RewardedADListener;

import java.util.Map;

public class GoogleRewardVideoAD implements RewardedAD {
    private RewardedAd mRewardedAd;
    private AdRequest mAdRequest;

    GoogleRewardVideoAD(RewardedAd rewardedAd, AdRequest adRequest){
        mRewardedAd = rewardedAd;
        mAdRequest = adRequest;
    }
    @Override
    public void load() {

    }

    @Override
    public void show(Activity activity, RewardedADListener listener) {

    }

    @Override
    public void show() {

    }

    @Override
    public String getECPMLevel() {
        return "";
    }

    @Override
    public int getECPM() {
        return -1;
    }

    @Override
    public long getExpireTimestamp() {
        return -1;
    }

    @Override
    public boolean hasShown() {
        return false;
    }

    @Override
    public Map<String, String> getExts() {
        return null;
    }
}
