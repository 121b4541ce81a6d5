/*
 * Reapplies the system brightness setting to its own window and closes itself one second later, so
 * the display picks up the current brightness.
 */
package com.obtazo.android.backup.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

public class UpdateDisplaySettingsActivity extends Activity {
    @Override
    public void onResume() {
        super.onResume();
        final ContentResolver resolver = getContentResolver();
        // Defaults are used when a setting is missing: brightness 127 and automatic mode.
        int curBrightnessValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 127);
        int curBrightnessMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        if (curBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            // Manual mode scales the 0–255 setting to the window's 0–1 range, e.g. 127 / 255.0 ≈
            // 0.498; automatic mode instead leaves brightness to the system.
            layoutParams.screenBrightness = curBrightnessValue / 255.0f;
        }

        // Apply attributes
        getWindow().setAttributes(layoutParams);

        // Wait 1s to update the display...
        final Handler handler = new Handler();
        // Each resume posts its own delayed finish on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }
}
