package org.cybergarage.upnp;

import android.util.Log;

import org.cybergarage.upnp.device.DeviceChangeListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in (CyberLink replacement, see UPnP): an SSDP control point. It sends M-SEARCH requests
 * to the search address (UPnP.setSearchAddress), reads the answers on its own socket, loads the
 * description of each new device and tells the listeners; a device seen again is renewed. Only
 * the search answers are used (no NOTIFY listening). updateDeviceByServerId, clearDeviceList and
 * removeDevice(int) are this project's additions to the stack.
 */
public class ControlPoint {

    private static final String ROOT_DEVICE = "upnp:rootdevice";
    private static final int DEFAULT_MAX_AGE = 1800;
    private static final AtomicInteger NextServerId = new AtomicInteger(1);

    private final DeviceList mDevices = new DeviceList();
    private final Map<String, Integer> mServerIds = new HashMap<String, Integer>();
    private final List<DeviceChangeListener> mListeners = new CopyOnWriteArrayList<DeviceChangeListener>();
    private volatile DatagramSocket mSocket;
    private Thread mThread;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Opens the search socket (on the loopback address when the search address is loopback),
     * starts reading answers and searches for root devices.
     */
    public synchronized boolean start() {
        // Only the search socket is opened here, so expired devices go only when
        // removeExpiredDevices is called; CyberLink's start also opens the SSDP multicast sockets
        // and an HTTP server for event subscriptions, and runs a thread that drops expired devices
        // by itself.
        stop();
        try {
            InetAddress target = InetAddress.getByName(UPnP.getSearchHost());
            DatagramSocket socket = target.isLoopbackAddress()
                    ? new DatagramSocket(new InetSocketAddress(target, 0)) : new DatagramSocket();
            mSocket = socket;
            mThread = new Thread(() -> receive(socket), "SSDP control point");
            mThread.start();
        } catch (IOException e) {
            Log.e("ControlPoint", "cannot open SSDP socket", e);
            return false;
        }
        return search(ROOT_DEVICE);
    }

    public synchronized boolean stop() {
        DatagramSocket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            socket.close();
        }
        Thread thread = mThread;
        mThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    public boolean search(String target) {
        DatagramSocket socket = mSocket;
        if (socket == null) {
            return false;
        }
        String host = UPnP.getSearchHost();
        int port = UPnP.getSearchPort();
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + host + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + "ST: " + target + "\r\n\r\n";
        try {
            byte[] data = request.getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            return true;
        } catch (IOException e) {
            Log.e("ControlPoint", "M-SEARCH failed", e);
            return false;
        }
    }

    public DeviceList getDeviceList() {
        synchronized (mDevices) {
            DeviceList copy = new DeviceList();
            copy.addAll(mDevices);
            return copy;
        }
    }

    /**
     * @param name UDN, friendly name or device type
     */
    public Device getDevice(String name) {
        // Only root devices are matched, unlike CyberLink's ControlPoint, which also searches the
        // embedded devices of each root device.
        synchronized (mDevices) {
            for (Device d : mDevices) {
                if (d.isDevice(name)) {
                    return d;
                }
            }
        }
        return null;
    }

    public void removeExpiredDevices() {
        for (Device d : getDeviceList()) {
            if (d.isExpired()) {
                remove(d);
            }
        }
    }

    /**
     * Renews the device of this server id, as if it had answered a search.
     */
    public void updateDeviceByServerId(int serverId) {
        Device d = findByServerId(serverId);
        if (d != null) {
            d.renew();
        }
    }

    /**
     * Forgets every device without telling the listeners.
     */
    public void clearDeviceList() {
        synchronized (mDevices) {
            mDevices.clear();
        }
    }

    /**
     * Drops the device of this server id and tells the listeners; a later search finds it again.
     */
    public void removeDevice(int serverId) {
        Device d = findByServerId(serverId);
        if (d != null) {
            remove(d);
        }
    }

    private Device findByServerId(int serverId) {
        synchronized (mDevices) {
            for (Device d : mDevices) {
                if (d.CreateServerId() == serverId) {
                    return d;
                }
            }
        }
        return null;
    }

    private void remove(Device d) {
        boolean removed;
        synchronized (mDevices) {
            removed = mDevices.remove(d);
        }
        if (removed) {
            for (DeviceChangeListener l : mListeners) {
                l.deviceRemoved(d);
            }
        }
    }

    private void receive(DatagramSocket socket) {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            try {
                onSearchResponse(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            } catch (Exception e) {
                Log.w("ControlPoint", "bad search answer: " + e);
            }
        }
    }

    private void onSearchResponse(String text) {
        String[] lines = text.split("\r?\n");
        if (lines.length == 0 || !lines[0].startsWith("HTTP/1.1 200")) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String location = headers.get("LOCATION");
        if (location == null) {
            return;
        }
        String usn = headers.get("USN");
        String key = usn == null ? location : usn.split("::")[0];
        long maxAge = DEFAULT_MAX_AGE;
        String cache = headers.get("CACHE-CONTROL");
        if (cache != null && cache.contains("max-age=")) {
            try {
                maxAge = Long.parseLong(cache.substring(cache.indexOf("max-age=") + 8).split("[,; ]")[0]);
            } catch (NumberFormatException ignored) {
            }
        }

        Device device;
        synchronized (mDevices) {
            device = getDevice(key);
            if (device == null) {
                for (Device d : mDevices) {
                    if (d.getLocation().equals(location)) {
                        device = d;
                    }
                }
            }
        }
        if (device != null) {
            device.renew();
            return;
        }
        int serverId;
        synchronized (mServerIds) {
            Integer id = mServerIds.get(key);
            if (id == null) {
                id = NextServerId.getAndIncrement();
                mServerIds.put(key, id);
            }
            serverId = id;
        }
        try {
            device = Device.load(location, serverId, maxAge * 1000);
        } catch (IOException e) {
            Log.w("ControlPoint", "cannot load " + location + ": " + e);
            return;
        }
        synchronized (mDevices) {
            mDevices.add(device);
        }
        for (DeviceChangeListener l : mListeners) {
            l.deviceAdded(device);
        }
    }
}
