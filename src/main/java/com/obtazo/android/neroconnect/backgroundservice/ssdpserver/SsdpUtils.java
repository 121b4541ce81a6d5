/*
 * Supplies a UPnP device serial, taken from DeviceSerial, and a UUID derived from that serial.
 */
package com.obtazo.android.neroconnect.backgroundservice.ssdpserver;

import android.content.Context;

import com.obtazo.android.common.DeviceSerial;

import java.util.UUID;

/**
 * This class contains static utility functions related to SSDP
 */
public class SsdpUtils {

	public static String getUPnPDeviceUuid(Context context) {
		// nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same serial always
		// maps to the same UUID.
		return UUID.nameUUIDFromBytes(getUPnPDeviceSerial(context).getBytes()).toString();
	}

	public static String getUPnPDeviceSerial(Context context) {
		return DeviceSerial.getDeviceSerial(context);
	}

}
