/*
 * Receives a broadcast and starts the app's concrete background service by explicit component
 * name, logging whether the system found it.
 */
package com.obtazo.android.sync;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

    private static String LOG_TAG = OnBootReceiver.class.getSimpleName();

    /**
     * Starts the app's BackgroundService on any action received. The action is logged but not checked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The action may be null; string concatenation then logs it as "null".
        final String action = intent.getAction();
        Log.i(LOG_TAG, "Received event:" + action);

        try {
            final String myPackageName = context.getPackageName();
            // The concrete service of the app; sync.BackgroundService is its abstract base.
            final String className = "com.obtazo.android.kwiksync.service.BackgroundService";

            Log.i(LOG_TAG, "Starting background service now... ");

            // An explicit component addresses the service in this package directly, with no intent
            // filter needed.
            ComponentName component = new ComponentName(myPackageName, className);
            Log.i(LOG_TAG, "component name: " + component.toString());

            // startService returns null when no such service exists, so this branch reports a
            // missing service rather than a failed start.
            if (context.startService(new Intent().setComponent(component)) != null) {
                Log.i(LOG_TAG, "Service started.");
            } else {
                Log.w(LOG_TAG, "Service not found.");
            }
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "Security exception while starting service: " + e.getMessage());
        }
    }

}
