/*
 * Stand-in for the Google Mobile Ads SDK (not served in a usable version): no ad network is
 * reached and no ad is ever served; every load reports "no fill" on the main thread.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
