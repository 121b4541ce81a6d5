/*
 * Keeps the server list that ClientHolder holds for the app id in step with discovery broadcasts,
 * and reports changes to one IABDiscoveryNotify listener. register subscribes with
 * IABClient.SERVER_FILTER; onReceive adds found servers, removes lost ones by id and passes
 * incompatible servers straight through.
 */
package com.obtazo.airborne.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;

import java.lang.ref.WeakReference;

public final class ABDiscoveryReceiver extends BroadcastReceiver {

    /**
     * Weak, so a collected listener makes onReceive return without touching the server list.
     */
    private WeakReference<IABDiscoveryNotify> mNotify;
    private int mAppId;

    public ABDiscoveryReceiver(int appId, IABDiscoveryNotify notify) {
        if (notify == null)
            throw new NullPointerException();
        mAppId = appId;
        mNotify = new WeakReference<IABDiscoveryNotify>(notify);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IABDiscoveryNotify notify = mNotify.get();
        if (notify == null)
            return;
        String action = intent.getAction();
        if ("com.obtazo.airborne.client.notify.ON_SERVER".equals(action)) {
            ABServerInfo server = (ABServerInfo) intent.getSerializableExtra("com.obtazo.airborne.client.server");
            // The listener hears of a server only when addIfAbsent reports it was added, so a
            // repeated broadcast for the same server does not notify twice.
            if (server != null && ClientHolder.getInstance(mAppId, context).getServerList().addIfAbsent(server))
                notify.onServer(server);
        } else if ("com.obtazo.airborne.client.notify.ON_SERVER_LOST".equals(action)) {
            // A missing "id" extra defaults to 0 here, not -1, so it is matched like any other id.
            int id = intent.getIntExtra("id", 0);
            for (int i = 0; i < ClientHolder.getInstance(mAppId, context).getServerList().size(); ++i) {
                ABServerInfo serv = ClientHolder.getInstance(mAppId, context).getServerList().get(i);
                if (serv != null && serv.getId() == id) {
                    // Only the first entry whose id matches is removed and reported; the early
                    // return ends the scan.
                    ClientHolder.getInstance(mAppId, context).getServerList().remove(i);
                    notify.onServerLost(id);
                    return;
                }
            }
        } else if ("com.obtazo.airborne.client.notify.ON_INCAPABILITY_SERVER".equals(action)) {
            ABServerInfo server = (ABServerInfo) intent.getSerializableExtra("com.obtazo.airborne.client.server");
            if (server != null)
                notify.onInCapabilityServer(server);
        }
    }

    public void register(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).registerReceiver(this, IABClient.SERVER_FILTER);
    }
    public void unregister(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
    }
}
