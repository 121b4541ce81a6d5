/*
 * Reports battery state through an RPC web method by caching the most recent battery-changed
 * broadcast. onRegister registers a receiver that stores the level, status, plug type and time of
 * arrival in fields. getBatteryStatus copies those fields into a new BatteryStatus and adds how
 * long ago they were stored. onUnregister removes the receiver. Until a broadcast arrives, the
 * strings stay null and the age is -1.
 */
package com.obtazo.android.neroconnect.services.powermanagerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebService;

@WebService
public class PowerManagerService extends RPCService {
    /**
     * A non-static inner class, so each instance is tied to the service instance that created it.
     */
    @XmlRootElement(namespace = "urn:android.obtazo.com:xsd", name = "BatteryStatus")
    public class BatteryStatus {
        public String level;
        public String status;
        public String plugType;
        public long age;
    }

    /**
     * Null while no receiver is registered; onUnregister tests this before it unregisters.
     */
    protected BroadcastReceiver mBatteryBroadcastReceiver = null;

    protected String mBatteryLevel;

    protected String mBatteryStatus;

    protected String mBatteryPlugType;

    /**
     * -1 marks that no broadcast has arrived yet, and getBatteryStatus checks for exactly this
     * value.
     */
    protected long mLastUpdated = -1;

    protected Context mContext = null;

    public PowerManagerService(Context context) {
        mContext = context;
    }

    @Override
    public void onRegister() {

        mBatteryBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The timestamp is taken for any delivered intent, before the action check.
                mLastUpdated = System.currentTimeMillis();
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int rawLevel = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    // Scales the raw level to a percentage with integer division: rawLevel 150
                    // with scale 200 gives 75, so "75%", and 1 of 3 gives 33 because the fraction
                    // is cut off.
                    int level = (rawLevel * 100) / scale;
                    mBatteryLevel = String.valueOf(level) + "%";
                }

                // Defaults to 0 when the extra is missing, which matches neither plug constant.
                int plugged = intent.getIntExtra("plugged", 0);

                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                String strStatus = new String();
                String plugType = new String();
                // A plug type is set only while charging on AC or USB; in every other case,
                // including any other plug source, it stays an empty string.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        strStatus = "BatteryManager.BATTERY_STATUS_CHARGING";
                        if (BatteryManager.BATTERY_PLUGGED_AC == plugged) {
                            plugType = "BatteryManager.BATTERY_PLUGGED_AC";
                        } else if (BatteryManager.BATTERY_PLUGGED_USB == plugged) {
                            plugType = "BatteryManager.BATTERY_PLUGGED_USB";
                        }
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        strStatus = "BatteryManager.BATTERY_STATUS_DISCHARGING";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        strStatus = "BatteryManager.BATTERY_STATUS_NOT_CHARGING";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        strStatus = "BatteryManager.BATTERY_STATUS_FULL";
                        break;
                    default:
                        strStatus = "BatteryManager.BATTERY_STATUS_UNKNOWN";
                }

                // These fields are written even when the level branch above did not run.
                mBatteryStatus = strStatus;
                mBatteryPlugType = plugType;
            }
        };
        // The filter limits delivery to battery-changed intents.
        mContext.registerReceiver(mBatteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onUnregister() {
        // The guard makes a second call, or a call made without onRegister, do nothing.
        if (null != mBatteryBroadcastReceiver) {
            // unregister Battery receiver
            mContext.unregisterReceiver(mBatteryBroadcastReceiver);

            // Cleared so that a later onUnregister skips unregistering a receiver that is already
            // removed.
            mBatteryBroadcastReceiver = null;
        }
    }

    @WebMethod(readOnly = true, comment = "Retrieve information about the battery status of the mobile device.")
    public BatteryStatus getBatteryStatus() {
        // A fresh object on each call; the three strings are copied from the fields the receiver
        // last wrote.
        BatteryStatus batteryStatus = new BatteryStatus();

        batteryStatus.level = mBatteryLevel;
        batteryStatus.status = mBatteryStatus;
        batteryStatus.plugType = mBatteryPlugType;

        // This gives the milliseconds since the last broadcast, or -1 if none has been received yet.
        batteryStatus.age = (-1 == mLastUpdated) ? -1 : System.currentTimeMillis() - mLastUpdated;

        return batteryStatus;
    }
}
