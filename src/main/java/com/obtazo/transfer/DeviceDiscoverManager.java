/*
 * Collects device events from two sources and forwards them to registered listeners from one
 * shared instance. Album events arrive after start() and stop after stop(), and DNS events arrive
 * through searchWithDNS. A changed device is reported to listeners as found again. Null devices
 * are dropped before any listener is called. Listeners sit in a copy-on-write set, so a callback
 * can register or unregister without disturbing the loop in progress.
 */
package com.obtazo.transfer;

import com.obtazo.common.entity.Device;
import com.obtazo.discover.bonjour.DNSNotifyManager;
import com.obtazo.fileserver.service.device.AlbumDeviceManager;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handle how to find devices and notify to UI.
 */
public class DeviceDiscoverManager implements AlbumDeviceManager.OnDeviceChangedListener,
        DNSNotifyManager.OnDeviceDiscover{
    private static final DeviceDiscoverManager sInstance = new DeviceDiscoverManager();

    private final CopyOnWriteArraySet<OnDeviceDiscoverListener> mDeviceListeners = new CopyOnWriteArraySet<>();

    private DeviceDiscoverManager() {
        //do nothing
    }
    public static DeviceDiscoverManager getInstance() {
        return sInstance;
    }

    /**
     * Must be paired with stop(); until start() runs, album device events do not reach this
     * manager.
     */
    public void start() {
        AlbumDeviceManager.getInstance().registerDeviceChangedListener(this);
    }

    public void stop() {
        AlbumDeviceManager.getInstance().unregisterDeviceChangedListener(this);
    }

    @Override
    public void onDeviceFound(Device device) {
        reportDeviceFound(device);
    }

    @Override
    public void onDeviceLost(Device device) {
        reportDeviceLost(device);
    }

    @Override
    public void onDeviceChanged(Device device) {
        reportDeviceFound(device);
    }

    /**
     * Passes this manager as the DNS callback, so DNS results take the same reporting path as
     * album events.
     */
    public void searchWithDNS() {
        DNSNotifyManager.getInstance().search(this);
    }

    public void disconnectServiceWithDNS() {
        DNSNotifyManager.getInstance().disconnectService();
    }

    public void connectServiceWithDNS() {
        DNSNotifyManager.getInstance().connectService();
    }

    public void registerDeviceDiscoverListener(OnDeviceDiscoverListener listener) {
        if (listener != null) {
            // Adding the same listener twice has no effect, and null is ignored.
            if (!mDeviceListeners.contains(listener)) {
                mDeviceListeners.add(listener);
            }
        }
    }

    public void unregisterDeviceDiscoverListener(OnDeviceDiscoverListener listener) {
        if (listener != null) {
            mDeviceListeners.remove(listener);
        }
    }

    private void reportDeviceFound(Device device) {
        if(device == null)
            return;
        for(OnDeviceDiscoverListener l : mDeviceListeners) {
            l.onDeviceFound(device);
        }
    }

    private void reportDeviceLost(Device device) {
        if(device == null)
            return;
        for(OnDeviceDiscoverListener l : mDeviceListeners) {
            l.onDeviceLost(device);
        }
    }

    public interface OnDeviceDiscoverListener {
        void onDeviceFound(Device device);
        void onDeviceLost(Device device);
    }

}
