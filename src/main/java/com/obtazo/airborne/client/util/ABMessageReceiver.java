/*
 * Turns message broadcasts from LocalBroadcastManager into typed calls on one IABMessageNotify
 * listener: text, transfer progress, application start and check results, and transfer request and
 * data. register subscribes with IABClient.MESSAGE_FILTER. Each handler receives the server id
 * from the "server" extra plus action-specific extras.
 */
package com.obtazo.airborne.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.IABClient;

import java.lang.ref.WeakReference;

public final class ABMessageReceiver extends BroadcastReceiver {

    /**
     * Weak reference, so this receiver does not extend the listener's lifetime; after collection
     * every broadcast is dropped.
     */
    private WeakReference<IABMessageNotify> mNotify;

    public ABMessageReceiver(IABMessageNotify notify) {
        if (notify == null)
            throw new NullPointerException();
        mNotify = new WeakReference<IABMessageNotify>(notify);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IABMessageNotify notify = mNotify.get();
        if (notify == null)
            return;
        String action = intent.getAction();
        // A broadcast without a "server" extra is discarded before the action is inspected, so no
        // listener call ever gets -1 as the server id.
        int id = intent.getIntExtra("server", -1);
        if (id == -1)
            return;
        if ("com.obtazo.airborne.client.notify.ON_MSG_TEXT".equals(action)) {
            // Missing extras fall back to defaults: ids to -1 and numbers to 0, while text and
            // name strings and the data array may be null.
            notify.onTextMessage(id, intent.getIntExtra("id", -1), intent.getStringExtra("text"));
        } else if ("com.obtazo.airborne.client.notify.ON_MSG_PROGRESS".equals(action)) {
            notify.onProgressMessage(id,
                    intent.getIntExtra("id", -1),
                    intent.getLongExtra("min", 0),
                    intent.getLongExtra("max", 0),
                    intent.getLongExtra("progress", 0));
        } else if ("com.obtazo.airborne.client.notify.ON_MSG_STARTAPP".equals(action)) {
            // The application calls read the "neroid" extra; "result" is an int for start but a
            // boolean for check.
            notify.onApplicationStarted(id,
                intent.getIntExtra("neroid", -1),
                intent.getBooleanExtra("started", false),
                intent.getIntExtra("result", -1));
        } else if ("com.obtazo.airborne.client.notify.ON_MSG_CHECKAPP".equals(action)) {
            notify.onApplicationChecked(id,
                    intent.getIntExtra("neroid", -1),
                    intent.getBooleanExtra("result", false));
        } else if ("com.obtazo.airborne.client.notify.ON_MSG_TRANS_REQ".equals(action)) {
            notify.onTransferRequest(id,
                    intent.getIntExtra("id", -1),
                    intent.getStringExtra("name"),
                    intent.getStringExtra("mimetype"),
                    intent.getLongExtra("size", 0));
        } else if ("com.obtazo.airborne.client.notify.ON_MSG_TRANS_DATA".equals(action)) {
            // The byte array is passed as delivered; the separate "size" extra is not checked
            // against its length.
            notify.onTransferData(id,
                    intent.getIntExtra("id", -1),
                    intent.getLongExtra("offset", 0),
                    intent.getIntExtra("size", 0),
                    intent.getByteArrayExtra("data"));
        }
    }

    /**
     * Broadcasts arrive only between register and unregister, and both must use a context from the
     * same application.
     */
    public void register(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).registerReceiver(this, IABClient.MESSAGE_FILTER);
    }
    public void unregister(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
    }
}
