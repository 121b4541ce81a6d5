/*
 * Adapts an already loaded Google InterstitialAd to the InterstitialAD interface. show displays it
 * on the activity given at construction, while load and close do nothing. destroy detaches the
 * full-screen callback and drops the activity reference.
 */
package com.obtazo.adv.google;

import android.app.Activity;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.obtazo.adv.external.InterstitialAD;

class GoogleInterstitialAD implements InterstitialAD {

    private InterstitialAd mInterstitialAd;

    private Activity activity;

    GoogleInterstitialAD(Activity activity, InterstitialAd ad) {
        this.activity = activity;
        mInterstitialAd = ad;
    }

    @Override
    public void load() { }

    @Override
    public void show() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(activity);
        }
    }

    @Override
    public void close() { }

    @Override
    public void destroy() {
        if (null != mInterstitialAd) {
            mInterstitialAd.setFullScreenContentCallback(null);
        }
        activity = null;
    }
}
