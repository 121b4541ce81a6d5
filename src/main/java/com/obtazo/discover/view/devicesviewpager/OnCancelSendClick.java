package com.obtazo.discover.view.devicesviewpager;

import com.obtazo.common.entity.Device;

/**
 * Called when the user cancels a send to a device.
 */
public interface OnCancelSendClick {
    void onCancelSendClick(Device device);
}
