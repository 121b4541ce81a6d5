/*
 * Wraps one preferences file, opened by name and mode, so callers read and write typed values
 * without handling editors.
 */
package com.obtazo.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file with typed getters and setters; every setter commits at once.
 */
public class SharedPrefs {
    private final SharedPreferences mPrefs;

    public SharedPrefs(Context context, String name, int mode) {
        // The file is looked up once; every getter reads from it directly with the caller's
        // default.
        mPrefs = context.getSharedPreferences(name, mode);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        // commit writes to storage before returning, so each setter blocks its caller. Its boolean
        // result is dropped.
        mPrefs.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }
}
