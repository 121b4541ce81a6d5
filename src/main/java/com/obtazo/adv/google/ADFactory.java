/*
 * Supplies the Google-backed ADHandler; every call returns a new GoogleADHandler.
 */
package com.obtazo.adv.google;

import com.obtazo.adv.external.ADHandler;

public class ADFactory {
    public static ADHandler createADHandler() {
        return new GoogleADHandler();
    }
}
