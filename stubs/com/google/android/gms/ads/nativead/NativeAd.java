/*
 * Stand-in for the Google Mobile Ads SDK (not served in a usable version): no ad network is
 * reached and no ad is ever served; every load reports "no fill" on the main thread.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public abstract Image getIcon();

    public abstract String getHeadline();

    public abstract Double getStarRating();

    public abstract String getBody();

    public abstract String getStore();

    public abstract String getAdvertiser();

    public abstract MediaContent getMediaContent();

    public abstract String getCallToAction();

    public abstract void destroy();
}
