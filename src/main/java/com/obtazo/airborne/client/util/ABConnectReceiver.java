/*
 * Relays connection broadcasts from LocalBroadcastManager to one IABConnectNotify listener, first
 * updating the server state that ClientHolder caches for the app id. register subscribes with
 * IABClient.CONNECTION_FILTER and unregister removes it; onReceive branches on the intent action
 * and reads the server id from the "id" extra.
 */
package com.obtazo.airborne.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;

import java.lang.ref.WeakReference;

public final class ABConnectReceiver extends BroadcastReceiver {

    /**
     * Held weakly so this receiver does not keep the listener alive; once it is collected,
     * onReceive ignores every broadcast.
     */
    private WeakReference<IABConnectNotify> mNotify;
    private int mAppId;

    public ABConnectReceiver(int appId, IABConnectNotify notify) {
        if (notify == null)
            throw new NullPointerException();
        mAppId = appId;
        mNotify = new WeakReference<IABConnectNotify>(notify);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IABConnectNotify notify = mNotify.get();
        if (notify == null)
            return;
        String action = intent.getAction();
        int id = -1;
        if ("com.obtazo.airborne.client.notify.ON_CONNECT".equals(action)) {
            id = intent.getIntExtra("id", -1);
            if (id != -1) {
                // The connected state is stored in ClientHolder before the listener runs, so the
                // listener sees the updated server.
                ClientHolder.getInstance(mAppId, context).setServerConnected(id);
                notify.onConnect(id);
            }
        } else if ("com.obtazo.airborne.client.notify.ON_DISCONNECT".equals(action)) {
            id = intent.getIntExtra("id", -1);
            if (id != -1){
                ABServerInfo serverInfo = ClientHolder.getInstance(mAppId, context).getServer(id);
                // An id that ClientHolder does not know still reaches onDisconnect; only the
                // cached flag update is skipped.
                if (serverInfo != null)
                    serverInfo.setIsConnected(false);
                notify.onDisconnect(id);
            }
        } else if ("com.obtazo.airborne.client.notify.ON_CONNECT_ERROR".equals(action)) {
            id = intent.getIntExtra("id", -1);
            // Unlike connect and disconnect, the error, authentication and heartbeat cases forward
            // the id even when the extra is missing and it is -1.
            notify.onConnectError(id);
        } else if ("com.obtazo.airborne.client.notify.ON_AUTH_NEEDED".equals(action)) {
            id = intent.getIntExtra("id", -1);
            notify.onAuthenticationNeeded(id);
        } else if ("com.obtazo.airborne.client.notify.ON_HEARTBEAT_TIMEOUT".equals(action)) {
            id = intent.getIntExtra("id", -1);
            notify.onHeartBeatTimeout(id);
        }
    }

    public void register(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).registerReceiver(this, IABClient.CONNECTION_FILTER);
    }
    public void unregister(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
    }

}
