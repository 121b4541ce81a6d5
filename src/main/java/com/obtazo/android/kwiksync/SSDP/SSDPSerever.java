/*
 * Announces this device over SSDP and runs its discovery listener. start registers a connectivity
 * receiver and schedules a NOTIFY ssdp:alive to the group, once immediately and then every
 * MAX_REPLY_TIME milliseconds. It also starts SSDPMulticastListener two seconds later. stop
 * cancels these, sends ssdp:byebye three times from a separate thread, and stops the listener.
 * Each NOTIFY is sent once per local address, from a new socket bound to that address, and
 * advertises a LOCATION on that address. The group, interface and address list come from static
 * settings read through package-private helpers that the listener also uses.
 */
package com.obtazo.android.kwiksync.SSDP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.obtazo.android.kwiksync.common.DeviceHelper;
import com.obtazo.android.kwiksync.common.SharedPreferencesManagerHelper;
import com.obtazo.android.kwiksync.common.SystemUtil;
import com.obtazo.common.BaseApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class SSDPSerever {

    /**
     * Number of characters kept from a random UUID string when a device id is first created.
     */
    public static final int DeviceIdLength = 8;

    public static final String MULTICAST_ADDRESS = "239.255.255.250";
    public static final int PORT = 1900;
    public static final int PORT_WF = 9752;
    public static final int MAX_SEND_BYE_COUNT = 3;
    /**
     * 61 seconds in milliseconds, applied as the socket read timeout.
     */
    public static final int MSG_TIMEOUT = 61 * 1000;
    public static final String NEWLINE = "\r\n";
    /**
     * Period between ssdp:alive NOTIFYs, which is 5 seconds.
     */
    public static final int MAX_REPLY_TIME = 5000;

    /**
     * Where NOTIFYs go and the listener listens: the SSDP group 239.255.255.250:1900 on a device
     * (system properties kwiksync.ssdp.host / kwiksync.ssdp.port); this machine, 127.0.0.1, unless set.
     */
    private static String sGroupHost = System.getProperty("kwiksync.ssdp.host", "127.0.0.1");
    /**
     * Integer.getInteger falls back to PORT when the property is absent or is not a valid integer.
     */
    private static int sGroupPort = Integer.getInteger("kwiksync.ssdp.port", PORT);
    /**
     * The one address sent from and announced (kwiksync.ssdp.interface), 127.0.0.1 unless set; set
     * empty, every non-loopback IPv4 address of the device is used.
     */
    private static String sInterfaceAddress = System.getProperty("kwiksync.ssdp.interface", "127.0.0.1");

    /**
     * Only later reads see the new values: each NOTIFY resolves the group again, while a running
     * listener keeps its socket until its next start.
     */
    public static void setNetwork(String groupHost, int groupPort, String interfaceAddress) {
        sGroupHost = groupHost;
        sGroupPort = groupPort;
        sInterfaceAddress = interfaceAddress;
    }

    /**
     * The host is resolved on every call, so a hostname is looked up again each time; an unknown
     * host surfaces as an IOException.
     */
    static InetSocketAddress getGroup() throws IOException {
        return new InetSocketAddress(InetAddress.getByName(sGroupHost), sGroupPort);
    }

    static String getInterfaceAddress() {
        // Null and empty both mean no single interface, which makes callers scan every address.
        return sInterfaceAddress == null || sInterfaceAddress.isEmpty() ? null : sInterfaceAddress;
    }

    /**
     * The addresses announced and sent from: the set interface, else every IPv4 address but
     * loopback and link-local.
     */
    static List<String> getLocalAddresses() throws SocketException {
        List<String> result = new ArrayList<String>();
        if (getInterfaceAddress() != null) {
            result.add(getInterfaceAddress());
            return result;
        }
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();
            Enumeration<InetAddress> addrList = nif.getInetAddresses();
            while (addrList.hasMoreElements()) {
                InetAddress addr = addrList.nextElement();

                if (addr instanceof Inet6Address)
                    continue;

                String destAddr = addr.getHostAddress();
                if (!"127.0.0.1".equals(destAddr) && !destAddr.contains("169.254.")) {
                    result.add(destAddr);
                }
            }
        }
        return result;
    }

    //class field
    private InetSocketAddress ssdpMultiGroup;

    private static SSDPSerever instance;
    //class field
    private String localDeviceId = "";

    private Timer timer;
    private Handler startHandler;
    /**
     * True while the byebye thread runs, so no alive NOTIFY is sent during the byebyes. It is
     * reset afterwards so a later start can announce again.
     */
    private AtomicBoolean exited = new AtomicBoolean(false);

    private SSDPSerever() {
        try {
            ssdpMultiGroup = getGroup();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The instance is created lazily on the first call.
     */
    public static SSDPSerever getInstance() {
        if (instance == null) {
            instance = new SSDPSerever();
        }
        return instance;
    }

    public void start() {
        // The receiver is registered only once; repeated starts reuse it.
        registerNetworkStatusBR();

        // Cancelling the earlier timer stops repeated starts from running two alive schedules.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (exited.get()) {
                    return;
                }

                // 这个设计成一直不停的发送
                notifyMessage("ssdp:alive");
            }
        }, 0, MAX_REPLY_TIME);

        if (startHandler != null) {
            startHandler.removeCallbacksAndMessages(null);
        }
        // The no-argument Handler posts to the calling thread's Looper, so start must be called
        // from a thread that has one. The listener then starts 2 seconds after the first alive
        // NOTIFY.
        startHandler = new Handler();
        startHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                SSDPMulticastListener.getInst().start();
            }
        }, 2 * 1000);
    }

    public void stop() {
        // The receiver, the pending listener start and the timer are all cancelled first, so
        // nothing new is scheduled once the byebyes begin.
        unRegisterNetworkStatusBR();
        if (startHandler != null) {
            startHandler.removeCallbacksAndMessages(null);
        }
        if (timer != null) {
            timer.cancel();
        }

        // The byebyes take about 1.5 seconds (three sends 500 ms apart), so they run on their own
        // thread and stop returns at once. The listener below is stopped without waiting for them.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    exited.set(true);
                    for (int i = 0; i < MAX_SEND_BYE_COUNT; i++) {
                        notifyMessage("ssdp:byebye");
                        Thread.sleep(500);
                    }
                    exited.set(false);
                } catch (Exception e) {
                }
            }
        }).start();

        SSDPMulticastListener.getInst().stop();
    }

    public String getLocalDeviceId() {
        // The id is read from the memory cache, then from preferences. Only when both are empty is
        // a new one made: the first 8 characters of a random UUID, for example 3f2a9c1e from
        // 3f2a9c1e-..., which is stored so it survives restarts.
        if (localDeviceId.isEmpty()) {
            localDeviceId = SharedPreferencesManagerHelper.getInst().getLocalDeviceId();
            if (localDeviceId.isEmpty()) {
                localDeviceId = UUID.randomUUID().toString().substring(0, DeviceIdLength);
                SharedPreferencesManagerHelper.getInst().putLocalDeviceId(localDeviceId);
            }
        }
        return localDeviceId;
    }

    private void notifyMessage(String type) {
        try {
            // Resolving the group again here makes a setNetwork call apply to the next NOTIFY.
            ssdpMultiGroup = getGroup();
            {
                for (String destAddr : getLocalAddresses()) {
                    {
                        // Response version
                        StringBuilder outMsg = new StringBuilder();
                        outMsg.append("NOTIFY * HTTP/1.1").append(NEWLINE);
                        outMsg.append(String.format("LOCATION: http://%s:%d/", destAddr, PORT_WF)).append(NEWLINE);
                        // Server: application name and version
                        try {
                            // If the package version cannot be read, the SERVER line is left out.
                            outMsg.append(String.format("SERVER: WiFi+Transfer/%s",
                                    BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0).versionName)).append(NEWLINE);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        // HOST always names the standard SSDP group, even when the packet goes to
                        // a different configured group.
                        outMsg.append("HOST: 239.255.255.250:1900").append(SSDPSerever.NEWLINE);
                        outMsg.append(String.format("NAME: %s", DeviceHelper.getLocalDeviceName())).append(SSDPSerever.NEWLINE);
                        outMsg.append(String.format("DEVICEID: %s", getLocalDeviceId())).append(SSDPSerever.NEWLINE);
                        outMsg.append(String.format("USN: uuid:%s::upnp:rootdevice", SharedPreferencesManagerHelper.getInst().getSSDPUUID())).append(SSDPSerever.NEWLINE);
                        outMsg.append("CACHE-CONTROL: max-age=180").append(SSDPSerever.NEWLINE);
                        outMsg.append("NT: upnp:rootdevice").append(SSDPSerever.NEWLINE);
                        // NTS carries the type passed in, which is ssdp:alive or ssdp:byebye.
                        outMsg.append("NTS: " + type).append(SSDPSerever.NEWLINE);
                        outMsg.append(SSDPSerever.NEWLINE);

                        DatagramSocket ssdpUniSock = null;
                        try {
                            // Binding to the local address with port 0 takes an ephemeral port,
                            // and the packet's source address then matches the one named in
                            // LOCATION.
                            InetSocketAddress inetAddress = new InetSocketAddress(destAddr, 0);
                            ssdpUniSock = new DatagramSocket(inetAddress);
                            ssdpUniSock.setReuseAddress(true);

                            byte[] data = outMsg.toString().getBytes();
                            DatagramPacket responsePacket = new DatagramPacket(data, data.length, ssdpMultiGroup);
                            ssdpUniSock.setSoTimeout(MSG_TIMEOUT);
                            ssdpUniSock.send(responsePacket);
                        } catch (IOException e) {
                            // An I/O failure for one address skips to the next; the finally block
                            // still closes the socket.
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (ssdpUniSock != null) {
                                ssdpUniSock.close();
                            }
                        }

                    }
                }
            }
        } catch (IOException e) {
            // If listing local addresses or resolving the group fails, this round of NOTIFYs is
            // dropped, and the timer still fires the next one.
            e.printStackTrace();
        }

    }

    public static String getHostIP() {
        return SystemUtil.getLocalIpv4Address(BaseApplication.getInstance().getApplicationContext());
    }

    private String intToIp(int paramInt)
    {

        return  ( paramInt  & 0xFF)  + "."  +
                (( paramInt  >>  8 )  & 0xFF) + "."  +
                (( paramInt  >>  16 )  & 0xFF)  +  "."  +
                (( paramInt  >>  24 )  & 0xFF ) ;
    }

    private NetworkStatusChangeBR mNetworkStatusChangeBR = null;
    private Context mReceiverContext;

    /**
     * Restarts the listener on connectivity changes so it binds and joins again on the current
     * network. A listener that was never started stays off.
     */
    private class NetworkStatusChangeBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (SSDPMulticastListener.getInst().isMulticaseListenerInitialized()) {
                    SSDPMulticastListener.getInst().start();
                    // Network state change should not cause listen's Exception .
                    // Just recreate MulticastSocket when network change.
                }

            }
        }
    }

    private void registerNetworkStatusBR() {
        if (mNetworkStatusChangeBR == null) {
            mNetworkStatusChangeBR = new NetworkStatusChangeBR();
            mReceiverContext = BaseApplication.getInstance();
            // The receiver is registered on the application context, which is kept in
            // mReceiverContext so the same context unregisters it. RECEIVER_NOT_EXPORTED stops
            // other apps from sending it broadcasts.
            ContextCompat.registerReceiver(mReceiverContext, mNetworkStatusChangeBR,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

    }

    private void unRegisterNetworkStatusBR() {
        // The null check lets stop run more than once without unregistering twice.
        if (mNetworkStatusChangeBR != null) {
            mReceiverContext.unregisterReceiver(mNetworkStatusChangeBR);
            mNetworkStatusChangeBR = null;
        }
    }

}
