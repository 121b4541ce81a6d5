/*
 * Wraps a Google AdView behind the ADView interface; destroy and getView act directly on the
 * wrapped AdView.
 */
package com.obtazo.adv.google;

import android.view.View;

import com.google.android.gms.ads.AdView;
import com.obtazo.adv.external.ADView;

class GoogleBannerADView implements ADView {

    private AdView mAdView;

    public GoogleBannerADView(AdView adView) {
        mAdView = adView;
    }

    @Override
    public void destroy() {
        mAdView.destroy();
    }

    @Override
    public View getView() {
        return mAdView;
    }

}
