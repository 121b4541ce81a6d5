/*
 * Shrinks and fades each page by its distance from the centre: position 0 is the current page and
 * ±1 are its neighbours. The distance is capped at 1, so pages further away stay at the minimum
 * scale and alpha.
 */
package com.obtazo.discover.view.devicesviewpager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Shrinks and fades the device cards beside the current one.
 */
public class DevicesPageTransformer implements ViewPager2.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        // At position 0.5 the scale is 1 - 0.15 × 0.5 = 0.925 and the alpha is 1 - 0.5 × 0.5 =
        // 0.75.
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
