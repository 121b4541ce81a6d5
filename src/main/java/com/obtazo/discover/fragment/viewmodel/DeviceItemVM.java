/*
 * Holds the text that one device page shows and forwards its send-file tap. setDevice copies the
 * device's ip, name and port into observable fields for the layout. onSendFileEvent routes the
 * click through an OnFilteredClickListener, whose onFilteredClick passes the current device to the
 * callback given at construction.
 */
package com.obtazo.discover.fragment.viewmodel;

import android.view.View;

import androidx.databinding.ObservableField;

import com.obtazo.common.entity.Device;
import com.obtazo.common.viewcontrols.OnFilteredClickListener;
import com.obtazo.discover.view.devicesviewpager.OnSendFileClick;

public class DeviceItemVM {
    private Device mDevice;

    public ObservableField<String> ip = new ObservableField<>();
    public ObservableField<String> name = new ObservableField<>();
    public ObservableField<String> port = new ObservableField<>();

    /**
     * mOnSendFileClick is read only when a click arrives, by which time the constructor has set
     * it. mDevice stays null until setDevice runs, so an earlier click passes null.
     */
    private OnFilteredClickListener mOnFilterClick = new OnFilteredClickListener() {
        @Override
        protected void onFilteredClick(View view) {
            if (mOnSendFileClick != null) {

                mOnSendFileClick.onSendFileClick(mDevice);
            }
        }
    };

    private OnSendFileClick mOnSendFileClick;

    public DeviceItemVM(OnSendFileClick onSendFileEvent) {
        // Empty strings keep the layout from binding null before setDevice runs.
        ip.set("");
        name.set("");
        port.set("");
        mOnSendFileClick = onSendFileEvent;
    }

    public void setDevice(Device device) {
        mDevice = device;
        ip.set(device.getIp());
        name.set(mDevice.getName());
        // The int port becomes text by concatenation, so 19999 becomes "19999".
        port.set("" + mDevice.getPort());
    }

    public void onSendFileEvent(View v) {
        mOnFilterClick.onClick(v);
    }
}
