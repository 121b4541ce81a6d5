package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

/**
 * Stand-in (CyberLink replacement, see org.cybergarage.upnp.UPnP): told when the control point
 * finds a new device or drops one.
 */
public interface DeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
