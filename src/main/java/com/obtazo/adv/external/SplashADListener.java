package com.obtazo.adv.external;

/**
 * Told about the splash ad of the start screen.
 */
public interface SplashADListener {
    void onADDismissed();

    void onNoAD(int code, String message);

    void onADPresent();

    void onADClicked();

    /**
     * @param left milliseconds until the ad closes
     */
    void onADTick(long left);

    void onADExposure();
}
