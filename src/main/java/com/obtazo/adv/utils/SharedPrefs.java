package com.obtazo.adv.utils;

import android.content.Context;

/**
 * The ad library's name for the common preferences file wrapper.
 */
public class SharedPrefs extends com.obtazo.common.SharedPrefs {
    public SharedPrefs(Context context, String name, int mode) {
        super(context, name, mode);
    }
}
