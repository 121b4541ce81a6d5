package com.obtazo.commonandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default preferences, reachable without a context once init has run.
 */
public class PreferenceUtility {
    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sPreferences.getBoolean(key, defValue);
    }

    /**
     * Writes in the background (SharedPreferences.Editor.apply).
     */
    public static void applyBoolean(String key, boolean value) {
        sPreferences.edit().putBoolean(key, value).apply();
    }
}
