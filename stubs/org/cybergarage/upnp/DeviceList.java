package org.cybergarage.upnp;

import java.util.ArrayList;

/**
 * Stand-in (CyberLink replacement, see UPnP): a list of devices.
 */
public class DeviceList extends ArrayList<Device> {

    private static final long serialVersionUID = 1L;

    public Device getDevice(int index) {
        return get(index);
    }
}
