/*
 * Connects the device to a Wi-Fi network from an SSID and password and reports the outcome through
 * OnWifiConnectCallback. On Android Q and later it files a ConnectivityManager request built from
 * a WifiNetworkSpecifier, and on success it binds the whole process to that network. On older
 * versions it turns Wi-Fi on if needed and adds and enables a WifiConfiguration. It then waits up
 * to 10 seconds for NetworkConnectStatusManager to report the same SSID. The isConnect flag is
 * shared across these steps: connectWifi resets it, the SSID listener sets it, and the timeout
 * reads it.
 */
package com.obtazo.discover.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.obtazo.common.BaseApplication;

import java.util.List;

public class NeroWifiManager {
    private static final String TAG = NeroWifiManager.class.getName();
    private static NeroWifiManager mInstance;
    /**
     * Field initializers run before the constructor body, so this context is already set when the
     * constructor looks up WIFI_SERVICE.
     */
    private Context mApplicationContext = BaseApplication.getInstance().getApplicationContext();
    private final NetworkConnectStatusManager mNetworkStatusManager;
    private final WifiManager mWifiManager;
    /**
     * Set only by the pre-Q SSID listener. The 10-second timeout reads it to decide whether
     * failed() must be called.
     */
    private boolean isConnect = false;
    /**
     * Holds the callback of the latest Q+ request so the next request can unregister it first,
     * which leaves at most one request from this manager pending.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    public interface OnWifiConnectCallback {
        void succeed();

        void failed();
    }

    public NeroWifiManager() {
        mWifiManager = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        mNetworkStatusManager = NetworkConnectStatusManager.getInstance();
    }

    public static NeroWifiManager getInstance() {
        if (mInstance == null) {
            mInstance = new NeroWifiManager();
        }
        return mInstance;
    }


    /**
     * A typical caller calls getInstance().connectWifi(activity, ssid, password, callback) and
     * then waits for exactly one of succeed() or failed().
     */
    public void connectWifi(Activity activity, final String ssid, final String password, OnWifiConnectCallback callback) {
        // Reset per attempt so that a success from an earlier call cannot suppress the failure
        // report of this one.
        isConnect = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifiQ(activity, ssid, password, callback);
        } else {
            if (!isWifiOpen()) {
                setWifiEnabled(true);
            }
            connectWifiP(activity, ssid, password, callback);
        }
    }

    /**
     * 连接设备的热点
     */

    private void connectWifiQ(Activity activity, final String ssid, final String password, final OnWifiConnectCallback onWifiConnectCallback) {
        // PATTERN_LITERAL matches only an SSID equal to ssid, so "Nero" does not match "Nero-5G".
        // Only a WPA2 passphrase is set.
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL))
                .setWpa2Passphrase(password)
                .build();

        // NetworkRequest.Builder asks for internet capability by default. Removing it lets a
        // network without internet access, such as a device hotspot, satisfy the request.
        final NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        final ConnectivityManager connectivityManager = (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Log.d(TAG, "wifi-connect-succeed");
                // Binding routes this app's sockets over the new network instead of whatever
                // default network the system keeps. If binding throws, the error is only logged
                // and succeed() is still called.
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    } else {
                        connectivityManager.bindProcessToNetwork(network);
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "ConnectivityManager.NetworkCallback.onAvailable: ", e);
                }
                onWifiConnectCallback.succeed();
            }

            @Override
            public void onUnavailable() {
                Log.d(TAG, "wifi-connect-failed");
                // Called when the system reports that the request cannot be fulfilled. This is the
                // only failure path on Q+.
                onWifiConnectCallback.failed();
            }
        };

        // The request is issued on the activity's UI thread, after releasing the previous request.
        activity.runOnUiThread(() -> {
            if (mNetworkCallback != null) {
                try {
                    // unregisterNetworkCallback throws IllegalArgumentException for a callback
                    // that is no longer registered. That exception is logged so the new request
                    // still goes out.
                    connectivityManager.unregisterNetworkCallback(mNetworkCallback);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "unregisterNetworkCallback: ", e);
                }
            }
            mNetworkCallback = networkCallback;
            connectivityManager.requestNetwork(request, networkCallback);
        });
    }


    private void connectWifiP(Activity activity, String ssid, String password, OnWifiConnectCallback onWifiConnectCallback) {
        // Without location permission this only asks for it (request code 1) and returns. Neither
        // callback method fires, so the caller must call connectWifi again once permission is
        // granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        else {

            NetworkConnectStatusManager.OnWifiStatusChangeCallback onWifiStatusChangeCallback = new NetworkConnectStatusManager.OnWifiStatusChangeCallback() {
                @Override
                public void statusChange(String Ssid) {
                    // The SSID arrives with its quotes already stripped by
                    // NetworkConnectStatusManager, so it is compared against the raw ssid
                    // argument.
                    if (Ssid.equals(ssid)) {
                        onWifiConnectCallback.succeed();
                        isConnect = true;
                    }
                }
            };
            mNetworkStatusManager.registerWifiChangeListener(onWifiStatusChangeCallback);
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects an ASCII SSID and passphrase wrapped in double quotes, for
            // example Nero becomes "Nero".
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            wifiConfig.preSharedKey = String.format("\"%s\"", password);
            WifiManager wifiManager = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
            wifiManager.addNetwork(wifiConfig);
            // The network id returned by addNetwork is not used. Instead the first saved entry
            // whose quoted SSID matches is enabled, with other networks disabled, and a reconnect
            // is forced.
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration configuredNetwork : configuredNetworks) {
                if (configuredNetwork.SSID != null && configuredNetwork.SSID.equals("\"" + ssid + "\"")) {
                    wifiManager.enableNetwork(configuredNetwork.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
            // The Handler uses the calling thread's Looper, so the legacy path needs to be called
            // from a thread that has one, such as the main thread.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isConnect) {
                        onWifiConnectCallback.failed();
                    }
                    // The listener is removed whether or not the attempt succeeded, so SSID
                    // changes after the 10-second window no longer reach this callback.
                    mNetworkStatusManager.unRegisterWifiChangeListener(onWifiStatusChangeCallback);
                }
            }, 10000);
        }
    }


    public boolean isWifiOpen() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return mWifiManager.setWifiEnabled(enabled);
    }
}
