package com.obtazo.discover.view.devicesviewpager;

import com.obtazo.common.entity.Device;

/**
 * Called when the user taps a device card to send files to that device.
 */
public interface OnSendFileClick {
    void onSendFileClick(Device device);
}
