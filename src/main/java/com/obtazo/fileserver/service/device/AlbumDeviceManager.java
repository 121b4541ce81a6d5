/*
 * Keeps a process-wide list of known peer devices, matched by id without regard to case, and
 * notifies registered listeners when a device is added or replaced. One instance is created lazily
 * on the first getInstance call. Lookups and updates synchronize on that instance, so the list is
 * read and changed under one lock, while listener callbacks run after the lock is released. It
 * also builds this device's own description from the application identity, local name, network
 * address and HTTP server port.
 */
package com.obtazo.fileserver.service.device;

import android.content.Context;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.common.entity.DeviceType;
import com.obtazo.common.utils.AppUtil;
import com.obtazo.fileserver.http.HttpServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class AlbumDeviceManager {
    /**
     * Volatile so the double-checked creation below hands other threads a fully constructed
     * instance.
     */
    private static volatile AlbumDeviceManager sInstance;
    /**
     * A copy-on-write set lets listeners be added or removed while a report is iterating. The
     * iteration sees the set as it was when it started.
     */
    private final CopyOnWriteArraySet<OnDeviceChangedListener> mDeviceChangedListeners = new CopyOnWriteArraySet<>();
    private ArrayList<Device> mDeviceList = new ArrayList<>();
    private Context mContext;

    public static AlbumDeviceManager getInstance() {
        if (sInstance == null) {
            synchronized (AlbumDeviceManager.class) {
                if (sInstance == null) {
                    sInstance = new AlbumDeviceManager();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context) {
    }

    private AlbumDeviceManager() {
    }

    public void registerDeviceChangedListener(OnDeviceChangedListener listener) {
        if (listener != null && !mDeviceChangedListeners.contains(listener)) {
            mDeviceChangedListeners.add(listener);
        }
    }

    public void unregisterDeviceChangedListener(OnDeviceChangedListener listener) {
        if (listener != null) {
            mDeviceChangedListeners.remove(listener);
        }
    }

    private void reportDeviceChanged(Device info) {
        if (info != null) {
            for (OnDeviceChangedListener listener : mDeviceChangedListeners) {
                listener.onDeviceChanged(info);
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock and without seeing later
     * changes.
     */
    public synchronized List<Device> getAllDevices(){
        return new ArrayList<>(mDeviceList);
    }

    public synchronized boolean isDevicePaired(String identity){
        if (mDeviceList == null){
            return false;
        }
        for (Device device : mDeviceList){
            // Ids match ignoring case, and a null identity matches nothing.
            if (device.getId().equalsIgnoreCase(identity)){
                return true;
            }
        }
        return false;
    }

    public synchronized String getDeviceName(String identity){
        if (mDeviceList == null || mDeviceList.size()==0){
            return "Unknown";
        }
        for (Device device : mDeviceList){
            if (device.getId().equalsIgnoreCase(identity)){
                return device.getName();
            }
        }
        return "Unknown";
    }

    private synchronized String checkName(String name) {
        Iterator<Device> iterator = mDeviceList.iterator();
        int i = 1;
        while (iterator.hasNext()) {
            // Appends "_" plus a counter on each clash and rescans from the start, so suffixes
            // stack: with devices "Pad" and "Pad_1" present, "Pad" becomes "Pad_1" and then
            // "Pad_1_2".
            if (iterator.next().getName().equals(name)) {
                name = name + "_" + i;
                i++;
                // Start over so the new name is checked against every device
                iterator = mDeviceList.iterator();
            }
        }
        return name;
    }

    public synchronized Device getDevice(String identity){
        if (mDeviceList == null || mDeviceList.size()==0){
            return null;
        }
        for (Device device : mDeviceList){
            if (device.getId().equalsIgnoreCase(identity)){
                return device;
            }
        }
        return null;
    }

    public void addDevice(Device device){
        if (device != null){
            synchronized (this) {
            Device devicePaired = null;
            // A device with the same id, ignoring case, is replaced rather than duplicated, and
            // the new entry goes to the end of the list.
            for (int i = 0; i<mDeviceList.size(); i++){
                if (mDeviceList.get(i).getId().equalsIgnoreCase(device.getId())){
                    devicePaired = mDeviceList.get(i);
                    break;
                }
            }
            if (devicePaired != null){
                mDeviceList.remove(devicePaired);
            }
            mDeviceList.add(device);
            }
            // Listeners are called outside the synchronized block, so a callback does not hold the
            // manager's lock.
            reportDeviceChanged(device);
        }
    }

    public interface OnDeviceChangedListener {
        void onDeviceChanged(Device info);
    }

    /**
     * Builds a fresh description on each call, with the current address from AppUtil and the HTTP
     * server's port.
     */
    public Device getDeviceSelf() {
        Device self = new Device();
        self.setId(BaseApplication.getInstance().getPhoneIdentity());
        self.setName(AppUtil.getLocalDeviceName(BaseApplication.getInstance().getApplicationContext()));
        self.setType(DeviceType.Android);
        self.setIp(AppUtil.getIpAddress());
        self.setPort(HttpServer.getInstance().getPort());
        return self;
    }

    /**
     * Same as getDeviceSelf but leaves the address unset, for callers that fill it in themselves.
     */
    public Device getDeviceSelfWithoutIp() {
        Device self = new Device();
        self.setId(BaseApplication.getInstance().getPhoneIdentity());
        self.setName(AppUtil.getLocalDeviceName(BaseApplication.getInstance().getApplicationContext()));
        self.setType(DeviceType.Android);
        self.setPort(HttpServer.getInstance().getPort());
        return self;
    }
}
