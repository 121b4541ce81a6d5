/*
 * Forwards two kinds of system broadcast to registered listeners. A change to a connected Wi-Fi
 * network delivers the current SSID, and a hotspot state change delivers a boolean. init must run
 * before any register, unregister or broadcast, because it creates both listener lists and
 * registers the receiver. destroy unregisters the receiver but keeps the listeners. The lists are
 * CopyOnWriteArrayList, so a listener may unregister itself while a broadcast is being dispatched.
 */
package com.obtazo.discover.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkConnectStatusManager {
    /**
     * The context given to init. The same object is used for both registerReceiver and
     * unregisterReceiver so the two calls match.
     */
    private Context mContext;
    /**
     * Null until init runs. Calling init again replaces both lists, which drops every listener
     * registered so far.
     */
    private CopyOnWriteArrayList<OnWifiStatusChangeCallback> mOnWifiConnectCallbackListener;
    private CopyOnWriteArrayList<OnApStatusChangeCallback> mOnApStatusCallbackListener;


    /**
     * A receiver registered without a Handler runs on the main thread, so every listener is called
     * there.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // Only a connected, active Wi-Fi network triggers a callback. Disconnects and
                // mobile-data changes are ignored.
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    String ssid = wifiManager.getConnectionInfo().getSSID();
                    // getSSID returns the name wrapped in quotes. Every quote character is
                    // removed, so "Nero" reaches listeners as Nero.
                    ssid = ssid.replace("\"", "");
                    for (OnWifiStatusChangeCallback callback : mOnWifiConnectCallbackListener) {
                        callback.statusChange(ssid);
                    }
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // The value 11 is used when the extra is absent. Only a state of 13 reports true;
                // every other value, including that default, reports false.
                int state = intent.getIntExtra("wifi_state", 11);
                if (state == 13) {
                    for (OnApStatusChangeCallback callback : mOnApStatusCallbackListener) {
                        callback.statusChange(true);
                    }
                } else {
                    for (OnApStatusChangeCallback callback : mOnApStatusCallbackListener) {
                        callback.statusChange(false);
                    }
                }
            }
        }
    };

    /**
     * Double-checked locking. The volatile field makes sure other threads see a fully constructed
     * instance.
     */
    public static NetworkConnectStatusManager getInstance() {
        if (mInstance == null) {
            synchronized (NetworkConnectStatusManager.class) {
                if (mInstance == null)
                    mInstance = new NetworkConnectStatusManager();
            }
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        mOnWifiConnectCallbackListener = new CopyOnWriteArrayList<>();
        mOnApStatusCallbackListener = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    public void destroy() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Null is ignored and duplicates are allowed. A callback added twice is called twice per
     * broadcast, and one remove call takes out only one occurrence.
     */
    public void registerWifiChangeListener(OnWifiStatusChangeCallback callback) {
        if (callback != null) {
            mOnWifiConnectCallbackListener.add(callback);
        }
    }

    public void unRegisterWifiChangeListener(OnWifiStatusChangeCallback callback) {
        if (callback != null) {
            mOnWifiConnectCallbackListener.remove(callback);
        }
    }


    public void registerApChangeListener(OnApStatusChangeCallback callback) {
        if (callback != null) {
            mOnApStatusCallbackListener.add(callback);
        }
    }

    public void unRegisterApChangeListener(OnApStatusChangeCallback callback) {
        if (callback != null) {
            mOnApStatusCallbackListener.remove(callback);
        }
    }

    public interface OnWifiStatusChangeCallback {
        void statusChange(String Ssid);
    }

    public interface OnApStatusChangeCallback {
        void statusChange(boolean isOpen);

    }

    private static volatile NetworkConnectStatusManager mInstance;
}
