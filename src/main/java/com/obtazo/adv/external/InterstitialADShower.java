package com.obtazo.adv.external;

import android.app.Activity;

/**
 * Handed back at once by a load; the ad is attached when it arrives. show() shows it if it has
 * arrived, or as soon as it does once show() was asked for.
 */
public class InterstitialADShower {
    private Activity mActivity;
    private InterstitialAD mInterstitialAD;
    private boolean mLoaded;
    private boolean mShowRequested;
    private boolean mAutoLoadNext = true;

    public InterstitialADShower(Activity activity) {
        mActivity = activity;
    }

    public void setInterstitialAD(InterstitialAD interstitialAD) {
        mInterstitialAD = interstitialAD;
    }

    public void onADLoaded() {
        mLoaded = true;
        if (mShowRequested) {
            show();
        }
    }

    public void show() {
        if (mLoaded && mInterstitialAD != null && mActivity != null) {
            mShowRequested = false;
            mInterstitialAD.show();
            if (mAutoLoadNext) {
                mLoaded = false;
                mInterstitialAD.load();
            }
        } else {
            mShowRequested = true;
        }
    }

    public void setAutoLoadNext(boolean autoLoadNext) {
        mAutoLoadNext = autoLoadNext;
    }

    public void destroy() {
        if (mInterstitialAD != null) {
            mInterstitialAD.destroy();
            mInterstitialAD = null;
        }
        mLoaded = false;
        mShowRequested = false;
        mActivity = null;
    }
}
