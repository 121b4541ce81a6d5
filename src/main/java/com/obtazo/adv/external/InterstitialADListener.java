package com.obtazo.adv.external;

/**
 * Told about a full-screen ad.
 */
public interface InterstitialADListener {
    void onADLoaded();

    void onADOpened();

    void onADClicked();

    void onADClosed();

    void onADLoadFailed(int code);
}
