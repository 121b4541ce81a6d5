package com.obtazo.adv.external;

/**
 * A full-screen ad of one ad network.
 */
public interface InterstitialAD {
    void load();

    void show();

    void close();

    void destroy();
}
