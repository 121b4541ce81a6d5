/*
 * Turns Wi-Fi network-state broadcasts into calls to a WifiStateListener carrying only the
 * NetworkInfo.State. register subscribes with a filter for that one action and is not exported to
 * other apps. unregister must be called on the same context afterwards.
 */
package com.obtazo.airborne.client.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

/**
 * Passes the Wi-Fi network state changes (connected, disconnected, ...) to a listener.
 */
public class WifiReceiver extends BroadcastReceiver {

    public interface WifiStateListener {
        void onStateChanged(NetworkInfo.State state);
    }

    private final WifiStateListener mListener;

    public WifiReceiver(WifiStateListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, even though the filter only lets this one through.
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // A broadcast without network info, or a receiver built with a null listener, is silently
        // ignored.
        if (info != null && mListener != null) {
            mListener.onStateChanged(info.getState());
        }
    }

    public void register(Context context) {
        ContextCompat.registerReceiver(context, this,
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }
}
