/*
 * Reads and writes single string and boolean values in a named, app-private SharedPreferences
 * file, opening the file again on each call. A missing key reads back as an empty string or as
 * false.
 */
package com.obtazo.android.kwiksync.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {

	public static void setSharedPreferenceString(Context context,
			String sharedName, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(sharedName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit writes to storage before it returns, so the calling thread waits for the write.
		editor.commit();
	}

	public static String getSharedPreferenceString(Context context,
			String sharedName, String key) {
		SharedPreferences sp = context.getSharedPreferences(sharedName,
				Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void setSharedPreferenceBoolean(Context context,
			String sharedName, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(sharedName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static boolean getSharedPreferenceBoolean(Context context,
			String sharedName, String key) {
		SharedPreferences sp = context.getSharedPreferences(sharedName,
				Context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}
}
