package com.obtazo.airborne.client.util;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.obtazo.airborne.client.ABClientException;
import com.obtazo.airborne.client.ABClientFactory;
import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One per app id for the whole process: the airborne client of that app and the list of servers
 * that discovery has reported (filled by ABDiscoveryReceiver).
 */
public final class ClientHolder {

    private static final SparseArray<ClientHolder> sHolders = new SparseArray<ClientHolder>();

    private final int mAppId;
    private final Context mContext;
    private final CopyOnWriteArrayList<ABServerInfo> mServerList = new CopyOnWriteArrayList<ABServerInfo>();
    private IABClient mClient;

    private ClientHolder(int appId, Context context) {
        mAppId = appId;
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ClientHolder getInstance(int appId, Context context) {
        synchronized (sHolders) {
            ClientHolder holder = sHolders.get(appId);
            if (holder == null) {
                holder = new ClientHolder(appId, context);
                sHolders.put(appId, holder);
            }
            return holder;
        }
    }

    /**
     * The client is made on first use; null if it cannot be made for this app id.
     */
    public synchronized IABClient getClient() {
        if (mClient == null) {
            try {
                mClient = ABClientFactory.CreateClient(mAppId, mContext);
            } catch (ABClientException e) {
                Log.e("ClientHolder", "no airborne client for app " + mAppId + ": " + e.getType());
            }
        }
        return mClient;
    }

    public CopyOnWriteArrayList<ABServerInfo> getServerList() {
        return mServerList;
    }

    /**
     * @return the listed server with this id, or null
     */
    public ABServerInfo getServer(int id) {
        for (ABServerInfo server : mServerList) {
            if (server.getId() == id) {
                return server;
            }
        }
        return null;
    }

    /**
     * Marks the server with this id connected and every other one not connected: the client holds
     * one connection at a time.
     */
    public void setServerConnected(int id) {
        for (ABServerInfo server : mServerList) {
            server.setIsConnected(server.getId() == id);
        }
    }
}
