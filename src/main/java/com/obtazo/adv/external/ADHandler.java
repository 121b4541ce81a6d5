/*
 * Defines the backend that ExternalADManager forwards to once it has checked that ads are wanted.
 * Banner and native loads report through an EmbeddedADListener into a container. Interstitial,
 * splash and rewarded loads return a shower object straight away. Each load has a matching destroy
 * call.
 */
package com.obtazo.adv.external;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One ad network's backend behind ExternalADManager.
 */
public interface ADHandler {
    void init(Context context);

    void loadBannerAD(Activity activity, ExternalADManager.PositionBanner position,
                      EmbeddedADListener listener, ViewGroup container);

    void destroyBannerAD(ViewGroup container);

    void loadNativeAD(Activity activity, ExternalADManager.PositionNative position,
                      EmbeddedADListener listener, ViewGroup container);

    void destroyNativeAD(ViewGroup container);

    InterstitialADShower loadInterstitialAD(Activity activity, ExternalADManager.PositionInterstitial position,
                                            InterstitialADListener listener);

    /**
     * ExternalADManager passes its position id as appId and its timeout as countdown.
     */
    InterstitialADShower loadSplashAD(Activity activity, ViewGroup container, TextView skipView,
                                      String appId, int countdown, SplashADListener listener);

    void destroyInterstitialAD(InterstitialADShower ad);

    RewardedADShower loadRewardedAD(Activity activity, ExternalADManager.PositionRewarded position,
                                    RewardedADListener listener);

    void destroyRewardedAD(RewardedADShower ad);

    void appOpenAdv(boolean isOpen);

    /**
     * ExternalADManager answers false for this when no backend exists.
     */
    boolean needCheckPermission();
}
