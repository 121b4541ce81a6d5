/*
 * Announces this device over DNS-SD as a _wifi_transfer._tcp service on the HTTP file server's
 * port, and browses for peers of the same type through the platform NsdManager. Registration picks
 * an address, either from the system property or the first usable IPv4 LAN address, and publishes
 * TXT attributes with the device type, id and offered services. Discovery resolves each found
 * service into a Device and reports it to the single OnDeviceDiscover callback unless it is this
 * device. It remembers each id by service name so that a later loss can be reported with that id.
 * search() restarts both registration and discovery, disconnectService() stops them, and all state
 * lives in the one shared instance.
 */
package com.obtazo.discover.bonjour;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.common.entity.DeviceType;
import com.obtazo.common.utils.AppUtil;
import com.obtazo.common.utils.JsonConvert;
import com.obtazo.fileserver.http.HttpServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DNSNotifyManager {

    static final String WIFI_TRANSFER_SERVICE_TYPE = "_wifi_transfer._tcp";
    /**
     * Setting (system property): the address to announce this device on instead of the first
     * LAN address, e.g. 127.0.0.1.
     */
    public static final String SETTING_HOST = "dnssd.host";
    private static final Logger Log4j = Logger.getLogger(DNSNotifyManager.class);

    public interface OnDeviceDiscover {
        void onDeviceFound(Device device);
        void onDeviceLost(Device device);
    }
    private NsdManager.RegistrationListener mRegistrationListener;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private OnDeviceDiscover mOnDeviceDiscover;
    /**
     * TXT attributes for registration. The map is reused, and each registration overwrites the
     * same four keys.
     */
    private HashMap<String, String> values = new HashMap<>();
    /**
     * Id of each resolved device by service name: a lost service carries no TXT record.
     */
    private final Map<String, String> mFoundIds = new ConcurrentHashMap<>();
    /**
     * Stays null until connectService or search runs, so resolve needs one of those to have run
     * first.
     */
    private NsdManager nsdManager = null;

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final DNSNotifyManager ourInstance = new DNSNotifyManager();


    public static DNSNotifyManager getInstance() {
        return ourInstance;
    }

    private DNSNotifyManager() {

    }

    public void connectService(){
        try {
            nsdManager = (NsdManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.NSD_SERVICE);
            String host = System.getProperty(SETTING_HOST);
            // When the property is set, interfaces are not scanned. A host that cannot be resolved
            // throws to the outer catch, so nothing is registered and there is no fallback to a
            // LAN address.
            if (!TextUtils.isEmpty(host)) {
                registerTcpLocal(InetAddress.getByName(host), HttpServer.getInstance().getPort());
                return;
            }
            Enumeration<NetworkInterface> interfaceList = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface networkInterface : Collections.list(interfaceList)) {
                if (networkInterface.isLoopback() || networkInterface.isPointToPoint() || !networkInterface.isUp())
                    continue;
                Enumeration<InetAddress> addrList = networkInterface.getInetAddresses();
                for (InetAddress address :
                        Collections.list(addrList)) {
                    if (address.isAnyLocalAddress() || !(address instanceof Inet4Address) || address.isLoopbackAddress()) {
                        continue;
                    }
                    try {
                        registerTcpLocal(address, HttpServer.getInstance().getPort());
                        return;
                    } catch (Throwable t) {
                        Log4j.info(t.getMessage());
                    }
                }
            }
        }catch (Exception ex){
            Log4j.info(ex.getMessage());
        }
    }

    /**
     * The server port is read at registration time, so a later port change is not announced until
     * connectService runs again.
     */
    private void registerTcpLocal(InetAddress inetAddress, int port) throws IOException {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setPort(port);
        serviceInfo.setHost(inetAddress);
        serviceInfo.setServiceName(getDisplayName());
        serviceInfo.setServiceType(WIFI_TRANSFER_SERVICE_TYPE);

        // The type is sent as the enum's ordinal in decimal. The id is this phone's identity,
        // which onServiceResolved compares against to skip its own announcement.
        values.put("type", DeviceType.Android.ordinal() + "");
        values.put("id", BaseApplication.getInstance().getPhoneIdentity());
        values.put("required_version", "0.0.1");
        values.put("services", "[{\"name\":\"filedrop\",\"version\":1},{\"name\":\"info\",\"version\":1}]");

        for (Map.Entry<String, String> entry : values.entrySet()) {
            serviceInfo.setAttribute(entry.getKey(), entry.getValue());
        }

        // A fresh listener replaces the previous one, so disconnectService can unregister only the
        // most recent registration.
        initRegistrationListener();
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }



    /**
     * Each step has its own try, so a failure to stop discovery still lets unregistration run.
     * Errors are dropped silently, including a null nsdManager before the first connect.
     */
    public void disconnectService(){
        try {
            nsdManager.stopServiceDiscovery(mDiscoveryListener);
        }catch (Exception e)
        {
        }
        try {
            nsdManager.unregisterService(mRegistrationListener);
        }catch (Exception e)
        {
        }
    }

    /**
     * Restarts registration, then discovery. The callback is stored before discovery starts so
     * found and lost services have a target. A later search replaces the callback, so only the
     * latest caller is notified.
     */
    public void search(OnDeviceDiscover onDeviceDiscover) {
        disconnectService();
        connectService();
        mOnDeviceDiscover = onDeviceDiscover;
        initDiscoveryListener();
        nsdManager = (NsdManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.NSD_SERVICE);
        // NsdManager rejects a listener that is already in use, so the previous listener is stopped
        // and a new one is used, since it stays in use until the stop is confirmed. When it is not
        // running, the exception is only logged.
        try {
            nsdManager.stopServiceDiscovery(mDiscoveryListener);
        }catch (Exception ex){
            Log.i("",ex.getMessage());
        }
        mDiscoveryListener = null;
        initDiscoveryListener();
        try {
            nsdManager.discoverServices(
                    WIFI_TRANSFER_SERVICE_TYPE,
                    NsdManager.PROTOCOL_DNS_SD,
                    mDiscoveryListener
            );
        }catch (Exception e){
            Log.i("",e.getMessage());
        }
    }

    /**
     * Created anew for every registration.
     */
    private void initRegistrationListener() {
        // All four callbacks only log, so a failed registration is never reported to callers and
        // changes no state.
        mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
                Log.i("-----","onRegistrationFailed");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
                Log.i("-----","onUnregistrationFailed");
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
                Log.i("-----","onServiceRegistered");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
                Log.i("-----","onServiceUnregistered");
            }
        };
    }

    /**
     * Created for each search. Its callbacks always go to whatever mOnDeviceDiscover currently holds.
     */
    private void initDiscoveryListener() {
        // Keeps an existing listener, which is why search clears mDiscoveryListener before calling
        // this to get a new one.
        if (mDiscoveryListener != null)
            return;
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String s, int i) {
                Log.i("-----","onStartDiscoveryFailed");
            }

            @Override
            public void onStopDiscoveryFailed(String s, int i) {
                Log.i("-----","onStopDiscoveryFailed");
            }

            @Override
            public void onDiscoveryStarted(String s) {
                Log.i("-----","onDiscoveryStarted");
            }

            @Override
            public void onDiscoveryStopped(String s) {
                Log.i("-----","onDiscoveryStopped");
            }

            @Override
            public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
                resolve(nsdServiceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
                // For example, a resolved service named Desk with id abc leaves Desk→abc in
                // mFoundIds. When Desk is lost, abc is taken back and the entry removed. A name
                // that was never resolved, or was skipped as this device, gets a null id, and
                // onDeviceLost is still called.
                Device device = DNSNotifyManager.toDevice(nsdServiceInfo);
                if (device != null && TextUtils.isEmpty(device.getId())) {
                    device.setId(mFoundIds.remove(nsdServiceInfo.getServiceName()));
                }
                if (device != null) {
                    mOnDeviceDiscover.onDeviceLost(device);
                }
            }
        };
    }

    /**
     * NsdManager resolves one service at a time, so a resolve refused as already active is tried
     * again shortly; other resolve failures are dropped without any callback.
     */
    public void resolve(NsdServiceInfo s) {
        nsdManager.resolveService(s, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(final NsdServiceInfo serviceInfo, int i) {
                if (i == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    // The retry runs on the main thread after 500 ms, using the service info from
                    // the failure. It repeats for as long as the resolver reports it is busy.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resolve(serviceInfo);
                        }
                    }, 500);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Device device = DNSNotifyManager.toDevice(serviceInfo);
                // Only services with a non-empty id that differs from this phone's, ignoring case,
                // are reported. This filters out this device's own announcement.
                if (device != null &&
                        !TextUtils.isEmpty(device.getId()) &&
                        !device.getId().equalsIgnoreCase(BaseApplication.getInstance().getPhoneIdentity())) {
                    mFoundIds.put(serviceInfo.getServiceName(), device.getId());
                    // The callback receives a newly built Device from the same service info, not
                    // the instance checked above.
                    mOnDeviceDiscover.onDeviceFound(DNSNotifyManager.toDevice(serviceInfo));
                }
            }
        });
    }

    /**
     * The local device name becomes the advertised service name, which toDevice reads back on
     * peers as the device name.
     */
    private String getDisplayName() {
        return AppUtil.getLocalDeviceName(BaseApplication.getInstance().getApplicationContext());
    }

    /**
     * Returns null only for null input. The name and port come from the service info; a non-empty
     * "port" attribute overrides the port. Attribute bytes are decoded with the platform default
     * charset. A non-numeric port attribute is ignored, leaving the port from the service info.
     */
    public static Device toDevice(NsdServiceInfo service) {
        if (service == null) {
            return null;
        }

        Device device = new Device();
        device.setName(service.getServiceName());
        device.setPort(service.getPort());
        if (service.getHost() != null) {
            device.setIp(service.getHost().getHostAddress());
        }

        Map<String, byte[]> map = service.getAttributes();
        if (map != null) {
            // Each attribute is applied only when present and non-empty; otherwise the Device
            // field keeps its default.
            if (map.containsKey("type")) {
                String type = new String(map.get("type"));
                if (!TextUtils.isEmpty(type)) {
                    device.setType(DeviceType.fromValue(type));
                }
            }

            // For example, a port attribute of 8080 replaces the service port, while 80a fails to
            // parse and the service port stays.
            if (map.containsKey("port")) {
                String port = new String(map.get("port"));
                if (!TextUtils.isEmpty(port)) {
                    try {
                        device.setPort(Integer.valueOf(port));
                    } catch (NumberFormatException ex) {
                    }
                }
            }

            // An id that is absent or empty is left unset. onServiceResolved then declines to
            // report the device, and onServiceLost fills the id from mFoundIds.
            if (map.containsKey("id")) {
                String id = new String(map.get("id"));
                if (!TextUtils.isEmpty(id)) {
                    device.setId(id);
                }
            }

            if (map.containsKey("required_version")) {
                String requiredVersion = new String(map.get("required_version"));
                if (!TextUtils.isEmpty(requiredVersion)) {
                    device.setRequiredVersion(requiredVersion);
                }
            }

            // Expects the JSON array that registerTcpLocal publishes. A parse or cast failure, or
            // a null result, leaves the service versions unset.
            if (map.containsKey("services")) {
                String versions = new String(map.get("services"));
                if (!TextUtils.isEmpty(versions)) {
                    try {
                        ArrayList<Device.ApiServiceVersion> array = (ArrayList<Device.ApiServiceVersion>) JsonConvert.fromJsonArray(versions, Device.ApiServiceVersion.class);
                        if (array != null) {
                            device.setServiceVersions(array);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return device;
    }
}
