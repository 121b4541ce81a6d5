/*
 * Answers SSDP discovery searches for this device. A background thread opens a multicast socket on
 * the group port configured in SSDPSerever and joins the group, using either the configured
 * interface or the Wi-Fi interface. It then loops on receive, and each datagram that starts with
 * M-SEARCH gets one unicast HTTP-style reply per local address, sent back to the asker from the
 * same socket. The socket, group and interface are singleton fields shared by that thread and by
 * stop, which closes the socket to end the blocking receive. start calls stop before launching a
 * new thread.
 */
package com.obtazo.android.kwiksync.SSDP;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.obtazo.android.kwiksync.common.SharedPreferencesManagerHelper;
import com.obtazo.common.BaseApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public class SSDPMulticastListener {

    public static final String MULTICAST_ADDRESS = "239.255.255.250";
    public static final int PORT = 1900;
    /**
     * Created eagerly when the class loads. The constructor only resolves the group, so no socket
     * exists until start runs the thread.
     */
    private static SSDPMulticastListener s_inst = new SSDPMulticastListener();

    private MulticaseListenerThread multicaseListenerThread;
    private MulticastSocket ssdpUniSock = null;

    private InetSocketAddress ssdpMultiGroup;
    private NetworkInterface ssdpMultiIf;

    private Object mLock = new Object();

    /**
     * If the group host cannot be resolved, ssdpMultiGroup stays null here; initSocket resolves it
     * again on every thread start.
     */
    private SSDPMulticastListener() {
        try {
            ssdpMultiGroup = SSDPSerever.getGroup();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static SSDPMulticastListener getInst() {
        return s_inst;
    }

    /**
     * Becomes true once initSocket creates a socket, and a failed init resets it to null. exit
     * only closes the socket, so this stays true after stop. SSDPSerever's network receiver uses
     * it to restart only a listener that was started before.
     */
    public boolean isMulticaseListenerInitialized() {
        return ssdpUniSock != null;
    }

    /**
     * Because stop runs first, a repeated start, such as one after a network change, replaces the
     * old socket and thread with new ones.
     */
    public void start() {
        stop();
        multicaseListenerThread = new MulticaseListenerThread();
        multicaseListenerThread.start();
    }

    /**
     * Closing the socket in exit is what unblocks a pending receive; the interrupt only stops the
     * loop at its next check.
     */
    public void stop() {
        if (multicaseListenerThread != null && multicaseListenerThread.isAlive()) {
            multicaseListenerThread.exit();
            multicaseListenerThread.interrupt();
        }
    }

    /**
     * Converts the int from WifiInfo.getIpAddress, whose lowest byte is the first octet:
     * 0x0101A8C0 gives 192.168.1.1.
     */
    private String intToIp(int paramInt)
    {

        return  ( paramInt  & 0xFF)  + "."  +
                (( paramInt  >>  8 )  & 0xFF) + "."  +
                (( paramInt  >>  16 )  & 0xFF)  +  "."  +
                (( paramInt  >>  24 )  & 0xFF ) ;
    }

    /**
     * Get Local IP address of the multicast interface.
     *
     * @return Local IP address
     */
    public String getLocalAddress() {
        // Returns an empty string when no group was resolved or no interface has been chosen, and
        // also when the interface has no address of the group's family.
        if (ssdpMultiGroup == null || ssdpMultiIf == null) {
            return "";
        }
        InetAddress groupAddr = ssdpMultiGroup.getAddress();

        Enumeration<InetAddress> addrs = ssdpMultiIf.getInetAddresses();
        // Returns the first address of the group's IP family, so an IPv4 group gets the
        // interface's IPv4 address even when IPv6 addresses are listed first.
        while (addrs.hasMoreElements()) {
            InetAddress addr = addrs.nextElement();
            if (groupAddr instanceof Inet6Address && addr instanceof Inet6Address) {
                return addr.getHostAddress();
            }
            if (groupAddr instanceof Inet4Address && addr instanceof Inet4Address) {
                return addr.getHostAddress();
            }
        }
        return "";
    }

    private void joinGroup() throws Exception {
        if (SSDPSerever.getInterfaceAddress() != null) {
            // the set interface only; a group that is no multicast address (127.0.0.1) has nothing to join
            ssdpMultiIf = NetworkInterface.getByInetAddress(InetAddress.getByName(SSDPSerever.getInterfaceAddress()));
            if (ssdpMultiGroup.getAddress().isMulticastAddress()) {
                ssdpUniSock.joinGroup(ssdpMultiGroup, ssdpMultiIf);
            }
            return;
        }
        Context baseContext = BaseApplication.getInstance().getApplicationContext();
        BaseApplication.getInstance().getApplicationContext();

        // With no interface set, the Wi-Fi connection's IPv4 address decides which interface joins
        // the group.
        WifiManager wm = (WifiManager) baseContext.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wi = wm.getConnectionInfo();

        String ipAddress = intToIp(wi.getIpAddress());
        InetAddress wifiAddress = InetAddress.getByName(ipAddress);

        ssdpMultiIf = NetworkInterface.getByInetAddress(wifiAddress);

        ssdpUniSock.joinGroup(ssdpMultiGroup, ssdpMultiIf);
    }

    private void initSocket() {
        try {
            ssdpMultiGroup = SSDPSerever.getGroup();
            // The socket is created unbound so SO_REUSEADDR can be set before bind, which lets it
            // share the port with other SSDP listeners on the device.
            ssdpUniSock = new MulticastSocket(null);
            ssdpUniSock.setReuseAddress(true);
            ssdpUniSock.bind(SSDPSerever.getInterfaceAddress() != null && !ssdpMultiGroup.getAddress().isMulticastAddress()
                    ? ssdpMultiGroup : new InetSocketAddress(ssdpMultiGroup.getPort()));
            joinGroup();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the socket is closed and set to null, so the run loop's first receive
            // throws and the thread ends.
            if (ssdpUniSock != null) {
                ssdpUniSock.close();
                ssdpUniSock = null;
            }
        }
    }

    private class MulticaseListenerThread extends Thread {
        /**
         * Set by exit and checked once per loop pass, before the next receive.
         */
        private boolean shouldExit;

        public void exit() {
            try {
                shouldExit = true;
                if (ssdpUniSock != null) {
                    ssdpUniSock.leaveGroup(ssdpMultiGroup, ssdpMultiIf);
                    ssdpUniSock.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The group and socket are created on this thread, so changes made through setNetwork take
         * effect at the next start.
         */
        @Override
        public void run() {
            initSocket();

            while (!Thread.interrupted() && !shouldExit) {
                try {
                    // Datagrams longer than 1024 bytes are cut off to fit the buffer.
                    byte[] buf = new byte[1024];
                    SSDPPacket ssdpPacket = new SSDPPacket(buf, buf.length);
                    // The local address is recorded before receive, taken from the interface
                    // chosen when joining.
                    ssdpPacket.setLocalAddress(getLocalAddress());
                    ssdpUniSock.receive(ssdpPacket.getDatagramPacket());
                    ssdpPacket.setTimeStamp(System.currentTimeMillis());

                    DatagramPacket dgmPacket = ssdpPacket.getDatagramPacket();
                    int packetLen = dgmPacket.getLength();


                    // The message is decoded with the platform charset. Only a case-insensitive
                    // M-SEARCH prefix gets a reply, so NOTIFY traffic from other devices is
                    // ignored.
                    String requestMsg = new String(dgmPacket.getData(), 0, packetLen);
                    if (requestMsg.toUpperCase().startsWith("M-SEARCH")) {
                        // should response
                        handleMSearchResponse(dgmPacket);
                    }
                } catch (Exception e) {
                    // Other errors, such as the 61-second read timeout set when a reply is sent,
                    // keep the loop running; only a missing or closed socket ends it.
                    if (ssdpUniSock == null || ssdpUniSock.isClosed()) {
                        break;
                    }
                }
            }
        }

        private void handleMSearchResponse(DatagramPacket requestPacket) {
            int packetLen = requestPacket.getLength();
            new String(requestPacket.getData(), 0, packetLen);
            requestPacket.getAddress().getHostAddress();

            // send response
            try {
                {
                    // One reply is sent per local address, so a device with two IPv4 addresses
                    // answers each search twice, each time with its own LOCATION.
                    for (String destAddr : SSDPSerever.getLocalAddresses()) {
                        {

                            StringBuilder outMsg = new StringBuilder();
                            // Response version
                            outMsg.append("HTTP/1.1 200 OK").append(SSDPSerever.NEWLINE);
                            outMsg.append(String.format("LOCATION: http://%s:%d/", destAddr, SSDPSerever.PORT_WF)).append(SSDPSerever.NEWLINE);
                            // Server: application name and version
                            outMsg.append(String.format("SERVER: WiFi+Transfer/%s",
                                    BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(),
                                            0).versionName)).append(SSDPSerever.NEWLINE);
                            outMsg.append("HOST: 239.255.255.250:1900").append(SSDPSerever.NEWLINE);
                            // NAME here is the hardware model, while SSDPSerever's NOTIFY uses
                            // DeviceHelper's device name.
                            outMsg.append(String.format("NAME: %s", Build.MODEL)).append(SSDPSerever.NEWLINE);
                            outMsg.append(String.format("DEVICEID: %s", SSDPSerever.getInstance().getLocalDeviceId())).append(SSDPSerever.NEWLINE);
                            outMsg.append("CACHE-CONTROL: max-age=180").append(SSDPSerever.NEWLINE);
                            outMsg.append("ST: upnp:rootdevice").append(SSDPSerever.NEWLINE);
                            // USN carries the UUID kept in preferences, so it stays the same
                            // across restarts.
                            outMsg.append(String.format("USN: uuid:%s::upnp:rootdevice", SharedPreferencesManagerHelper.getInst().getSSDPUUID())).append(SSDPSerever.NEWLINE);
                            outMsg.append(SSDPSerever.NEWLINE);

                            try {
                                byte[] data = outMsg.toString().getBytes();
                                // The reply goes by unicast to the address and port the request
                                // came from.
                                DatagramPacket responsePacket = new DatagramPacket(data, data.length, requestPacket.getSocketAddress());
                                SSDPMulticastListener.this.ssdpUniSock.setSoTimeout(SSDPSerever.MSG_TIMEOUT);
                                SSDPMulticastListener.this.ssdpUniSock.send(responsePacket);
                            } catch (IOException e) {
                                // A send failure abandons the remaining addresses for this search.
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                // If the local addresses cannot be listed or the package version cannot be read,
                // no reply is sent.
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

}
