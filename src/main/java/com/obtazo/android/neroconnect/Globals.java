package com.obtazo.android.neroconnect;

import android.os.Build;

/**
 * Values shared by the remote-access server: the platform's API level, which callers compare
 * with the version codes to pick what they may use.
 */
public class Globals {
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
}
