/*
 * A contract for adding or removing a device and triggering device updates.
 */
package com.obtazo.android.neroconnect.neroconnect;

public interface INCRegistrar {
    String[] addDevice();

    void removeDevice();

    void triggerUpdateDevices();
}
