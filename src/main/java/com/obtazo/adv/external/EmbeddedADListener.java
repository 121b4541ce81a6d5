package com.obtazo.adv.external;

/**
 * Told about a banner or native ad placed inside a screen.
 */
public interface EmbeddedADListener {
    void onADLoaded(ADView adView);

    void onADLoadFailed(int code);

    void onADOpened();

    void onADClosed();

    void onADClicked();
}
