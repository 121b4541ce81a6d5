package com.obtazo.statement;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the user has agreed to the terms. One instance per process: a later call may
 * pass a null context (the ARouter-made ad initializer has none) and gets the same instance.
 */
public class SharedInfoService {
    private static final String PREF_FILE = "statement_shared_info";
    private static final String KEY_IS_AGREE = "is_agree";

    private static volatile SharedInfoService sInstance;

    private final SharedPreferences mPrefs;

    private SharedInfoService(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static SharedInfoService getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SharedInfoService.class) {
                if (sInstance == null) {
                    sInstance = new SharedInfoService(context);
                }
            }
        }
        return sInstance;
    }

    public boolean getIsAgree() {
        return mPrefs.getBoolean(KEY_IS_AGREE, false);
    }

    public void setIsAgree(boolean isAgree) {
        mPrefs.edit().putBoolean(KEY_IS_AGREE, isAgree).commit();
    }
}
