/*
 * A device registry contract: register or remove listeners, and look up all known device specs or
 * a single one by id.
 */
package com.obtazo.android.neroconnect.neroconnect;

import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDeviceSpec;

public interface INCDeviceManager {
	void addListener(INCDeviceManagerListener listener);
	MyNeroDeviceSpec[] getAllDevices();
	MyNeroDeviceSpec getDevice(String deviceId);
	void removeListener(INCDeviceManagerListener listener);
}
