package com.obtazo.android.backup;

import android.os.Build;

/**
 * Values the backup library reads in many places.
 */
public class Globals {
	/**
	 * API level of the device the library runs on.
	 */
	public static int SDK_VERSION = Build.VERSION.SDK_INT;
}
