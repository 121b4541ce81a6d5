package com.obtazo.android.neroconnect.neroconnect;

import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDeviceSpec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultNCDeviceManager implements INCDeviceManager {

    private Set<INCDeviceManagerListener> mListeners = new HashSet<INCDeviceManagerListener>();
    private Map<String, MyNeroDeviceSpec> mDeviceSpecs = new HashMap<String, MyNeroDeviceSpec>();
    private String msLocalDeviceId = null;

    public DefaultNCDeviceManager(String localDeviceId) {
        super();
        msLocalDeviceId = localDeviceId;
    }

    @Override
    public synchronized void addListener(INCDeviceManagerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized MyNeroDeviceSpec[] getAllDevices() {
        MyNeroDeviceSpec[] result = new MyNeroDeviceSpec[0];
        result = mDeviceSpecs.values().toArray(result);
        return result;
    }

    @Override
    public synchronized MyNeroDeviceSpec getDevice(String deviceId) {
        return mDeviceSpecs.get(deviceId);
    }

    @Override
    public synchronized void removeListener(INCDeviceManagerListener listener) {
        mListeners.remove(listener);
    }

    private void indexDevices(MyNeroDeviceSpec[] newDevices, Map<String, MyNeroDeviceSpec> indexHeep) {
        for (MyNeroDeviceSpec spec : newDevices) {
            if (spec.id != null && !spec.id.equals(msLocalDeviceId)) {
                indexHeep.put(spec.id, spec);
            }
        }
    }

    public synchronized void reset() {
        mDeviceSpecs.clear();
    }

    /**
     * Informs all listeners that each of the given remote devices changed.
     * 
     * @param deviceSpecs
     *            the devices to report as changed
     */
    public void forceDeviceUpdateBroadcast(final MyNeroDeviceSpec[] deviceSpecs) {
        if (deviceSpecs == null || deviceSpecs.length == 0) {
            return;
        }
        // create an index of my services and all which need to be considered
        Set<String> serviceIdsOfChangedDevices = new HashSet<String>();
        Map<String, MyNeroDeviceSpec> newDevices = new HashMap<String, MyNeroDeviceSpec>();
        indexDevices(deviceSpecs, newDevices);
        Set<String> newDevIds;
        Set<INCDeviceManagerListener> listeners;
        synchronized (DefaultNCDeviceManager.this) {
            newDevIds = newDevices.keySet();
            listeners = new HashSet<INCDeviceManagerListener>();
            // copy list of listeners
            listeners.addAll(mListeners);
        }
        for (String changedDevs : newDevIds) {
            for (INCDeviceManagerListener listener : listeners) {
                listener.onDeviceChanged(changedDevs);
            }
        }
    }

    /**
     * Replaces the known devices with the given ones and informs the listeners
     * about added, removed and changed devices.
     * 
     * @param deviceSpecs
     *            the complete current list of remote devices
     */
    public void fullUpdateDevices(final MyNeroDeviceSpec[] deviceSpecs) {
        if (deviceSpecs == null || deviceSpecs.length == 0) {
            return;
        }
        // create an index of my services and all which need to be considered
        Map<String, MyNeroDeviceSpec> newDevices = new HashMap<String, MyNeroDeviceSpec>();
        indexDevices(deviceSpecs, newDevices);
        Set<String> devicesAdded = new HashSet<String>();
        Set<String> devicesRemoved = new HashSet<String>();
        Set<String> devicesChanged = new HashSet<String>();
        // the following local variables change during the synchronized block
        Set<INCDeviceManagerListener> listeners;
        synchronized (DefaultNCDeviceManager.this) {
            // store the current status locally
            Map<String, MyNeroDeviceSpec> currentDevices = mDeviceSpecs;
            Set<String> devIds = currentDevices.keySet();
            Set<String> newDevIds = newDevices.keySet();
            // calculate differences in device sets
            devicesRemoved.addAll(devIds); // start deleting all services
            devicesAdded.addAll(newDevIds); // start adding all services
            devicesChanged.addAll(devIds); // start changing all services

            // apply actions to the stored source of information
            // handle the removal case (remove all removed services)
            devicesRemoved.removeAll(newDevIds);
            // delete all services from the current device list which were not
            // in the new one
            for (String removedDevId : devicesRemoved) {
                mDeviceSpecs.remove(removedDevId);
            }
            // handle the addition of devices (but do not apply it yet!)
            devicesAdded.removeAll(devIds);
            // handle service content changes
            devicesChanged.retainAll(newDevIds);
            for (String changedDevId : new HashSet<String>(devicesChanged)) {
                MyNeroDeviceSpec cur = currentDevices.get(changedDevId);
                MyNeroDeviceSpec changed = newDevices.get(changedDevId);
                if (NCUtils.areObjectsEqual(cur, changed)) {
                    // only keep services which are different
                    devicesChanged.remove(changedDevId);
                } else {
                    // store the changed devices already
                    mDeviceSpecs.put(changedDevId, changed);
                }
            }
            // now we can apply the additions too
            for (String addedService : devicesAdded) {
                MyNeroDeviceSpec added = newDevices.get(addedService);
                mDeviceSpecs.put(addedService, added);
            }

            // copy list of listeners
            listeners = new HashSet<INCDeviceManagerListener>();
            listeners.addAll(mListeners);

            // synced execution done
            // here we can start notifying our listeners of the identified
            // changes
        }
        for (String addedDevice : devicesAdded) {
            for (INCDeviceManagerListener listener : listeners) {
                listener.onDeviceAdded(addedDevice);
            }
        }
        for (String removedDevice : devicesRemoved) {
            for (INCDeviceManagerListener listener : listeners) {
                listener.onDeviceRemoved(removedDevice);
            }
        }
        for (String changedDevice : devicesChanged) {
            for (INCDeviceManagerListener listener : listeners) {
                listener.onDeviceChanged(changedDevice);
            }
        }
    }
}
