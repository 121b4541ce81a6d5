package com.obtazo.android.common.ui;

/**
 * Implemented by the Application: tells whether this software supports the device it runs on.
 * Eula.show() asks it before the licence agreement is shown.
 */
public interface DeviceSupport {

	boolean isSupportedAndroidDevice();
}
