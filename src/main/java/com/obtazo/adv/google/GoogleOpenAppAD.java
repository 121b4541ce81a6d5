/*
 * Loads and shows a single Google app-open ad. load issues a portrait request and keeps the ad
 * when it arrives. show displays the ad only if one is held, forwarding dismiss, show and
 * show-failure events to the callback given at construction. Dismissal clears the held ad, so each
 * display needs another load or setAppOpenAd first; close and destroy do nothing.
 */
package com.obtazo.adv.google;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.obtazo.adv.external.InterstitialAD;

public class GoogleOpenAppAD implements InterstitialAD {

    /**
     * Holds the loaded ad. It is null until a load succeeds and again after a dismissal, which is
     * how show decides whether anything is ready.
     */
    private AppOpenAd mAppOpenAd = null;
    private AdRequest mRequest = null;
    private Context mContext;
    private String mUniqueId;
    private FullScreenContentCallback mFullScreenContentCallback;

    public GoogleOpenAppAD(Context context, String uniqueId, FullScreenContentCallback fullScreenContentCallback) {
        mContext = context;
        mFullScreenContentCallback = fullScreenContentCallback;
        mUniqueId = uniqueId;
    }

    @Override
    public void load() {
        mRequest = getAdRequest();
        // Orientation is fixed to portrait. A failed load is ignored and leaves mAppOpenAd as it
        // was.
        AppOpenAd.load(mContext, mUniqueId, mRequest,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        mAppOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }

                });
    }

    @Override
    public void show() {
        if (mAppOpenAd != null) {
            // A new callback is set on every show. It wraps the constructor's callback so the held
            // ad can be cleared before the dismissal is forwarded.
            mAppOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                /**
                 * Called when the ad is dismissedFullScreenContent.
                 */
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Cleared before forwarding, so a second show without a new load does nothing.
                    mAppOpenAd = null;
                    mFullScreenContentCallback.onAdDismissedFullScreenContent();
                }

                /**
                 * Called when the ad failed to show full screen content.
                 */
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                    mFullScreenContentCallback.onAdFailedToShowFullScreenContent(adError);
                }

                /**
                 * Called when the ad showed the full screen content.
                 */
                @Override
                public void onAdShowedFullScreenContent() {
                    mFullScreenContentCallback.onAdShowedFullScreenContent();
                }
            });
            // 开屏广告出现
            mAppOpenAd.show((Activity)mContext);
        }

    }

    public AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Lets a caller supply an ad loaded elsewhere, which show then treats like one from load.
     */
    public void setAppOpenAd(AppOpenAd appOpenAd) {
        mAppOpenAd = appOpenAd;
    }

    @Override
    public void close() {

    }

    @Override
    public void destroy() {

    }
}
