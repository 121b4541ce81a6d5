/*
 * Callbacks that report, by id, a device that was added, changed or removed.
 */
package com.obtazo.android.neroconnect.neroconnect;

public interface INCDeviceManagerListener {
    void onDeviceAdded(String deviceId);

    void onDeviceChanged(String deviceId);

    void onDeviceRemoved(String deviceId);
}
