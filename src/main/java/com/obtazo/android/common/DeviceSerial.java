/*
 * Returns a device identifier: the telephony device ID if it can be read, else the Android ID
 * setting, else an empty string, so callers never receive null.
 */
package com.obtazo.android.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceSerial {
	final static String LOG_TAG = DeviceSerial.class.getSimpleName(); 
	public static String getDeviceSerial(Context aContext) {
		String currDeviceSerial = null;
		// An exception here is only logged; the value stays null, so the fallback in the finally
		// block still applies.
		try {
			TelephonyManager tm = (TelephonyManager) aContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			currDeviceSerial = tm.getDeviceId();
		} 
		catch(Exception e) {
			Log.w(LOG_TAG, "Failed to retrieve deviceID.");
		}
		finally {
			// Fall back to the Android ID when no device ID is available
			if (currDeviceSerial == null) {
				currDeviceSerial = Settings.System.getString(aContext
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		if (currDeviceSerial == null) {
			return "";
		}
		return currDeviceSerial;
	}
}
