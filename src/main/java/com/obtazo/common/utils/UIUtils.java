/*
 * Density and design-width conversions; getInstance lazily makes one shared instance with
 * double-checked locking, and getWidth reads the system display metrics rather than any context's.
 */
package com.obtazo.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Size conversions. getWidth scales a length given for a 360 dp wide design to this screen.
 */
public class UIUtils {
    private static final float DESIGN_WIDTH_DP = 360f;
    private static volatile UIUtils sInstance;

    public static UIUtils getInstance() {
        if (sInstance == null) {
            synchronized (UIUtils.class) {
                if (sInstance == null) {
                    sInstance = new UIUtils();
                }
            }
        }
        return sInstance;
    }

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public int getWidth(int designDp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // E.g. 100 design dp on a 1080-pixel-wide screen: 100 × 1080 / 360 = 300 px.
        return Math.round(designDp * metrics.widthPixels / DESIGN_WIDTH_DP);
    }
}
