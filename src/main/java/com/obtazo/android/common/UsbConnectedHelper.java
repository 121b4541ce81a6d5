/*
 * Watches the USB connection state and reports it to a UsbConnectedReceiver listener. start()
 * builds the helper, and the constructor registers one broadcast receiver on the given context.
 * Below Honeycomb that receiver infers the USB state from the plugged value in battery broadcasts.
 * On Honeycomb and later it reads the connected flag and the USB function extras from USB_STATE
 * broadcasts. stop() unregisters whichever receiver was registered, and the context and listener
 * stay referenced until then.
 */
package com.obtazo.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

public class UsbConnectedHelper
{

	private static final String LOG_TAG = UsbConnectedHelper.class.getSimpleName();

	/**
	 * Set only below Honeycomb. It is null otherwise and after stop().
	 */
	private BroadcastReceiver mBatteryStateReceiver;
	private UsbConnectedReceiver mReceiver;
	private Context mContext;
	/**
	 * Set only on Honeycomb and later, so at most one of the two receiver fields is non-null at
	 * any time.
	 */
	private BroadcastReceiver mUsbStateReceiver;

	private UsbConnectedHelper(Context context, UsbConnectedReceiver receiver)
	{
		mContext = context;
		mReceiver = receiver;

		// Chooses one event source per platform level and never registers both.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			mBatteryStateReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					receivedBatteryChangedEvent(context, intent);
				}
			};
			// Battery-changed is a sticky broadcast, so the receiver also gets the last known
			// state soon after registration.
			mContext.registerReceiver(mBatteryStateReceiver, filter);
		}
		else
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Usb.ACTION_USB_STATE);
			mUsbStateReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					receivedUsbChangedEvent(context, intent);
				}
			};
			mContext.registerReceiver(mUsbStateReceiver, filter);
		}
	}

	/**
	 * Assign a UsbReceiver and instantiates the connected helper.<br>
	 * The object starts monitoring the USB connection state.
	 * Make sure to call {@link #stop()} after use.
	 *
	 * @param context Parent component's context.
	 * @param receiver A {@link UsbConnectedReceiver} implementation.
	 * @return Ready-to-use Helper class.
	 */
	public static UsbConnectedHelper start(Context context, UsbConnectedReceiver receiver)
	{
		// Registration happens inside the constructor, so the helper is live when this returns.
		// Each call registers a new receiver, so each returned helper needs its own stop().
		return new UsbConnectedHelper(context, receiver);
	}

	/**
	 * Detach and disable on object.
	 */
	public void stop()
	{
		// The null checks and resets make a second stop() do nothing, instead of unregistering the
		// same receiver twice, which would throw IllegalArgumentException.
		if (mBatteryStateReceiver != null)
		{
			mContext.unregisterReceiver(mBatteryStateReceiver);
		}
		mBatteryStateReceiver = null;

		if (mUsbStateReceiver != null)
		{
			mContext.unregisterReceiver(mUsbStateReceiver);
		}
		mUsbStateReceiver = null;
	}

	/**
	 * Each action is tested with a separate if rather than else-if. With the constructor's filter,
	 * broadcasts arrive here with the USB_STATE action.
	 */
	protected void receivedUsbChangedEvent(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d(LOG_TAG, String.format("Received BatteryChanged Event: %s (%s)\n",
				intent.getAction(), intent.getDataString()));

		if (action.equals(Usb.ACTION_USB_CONNECTED))
		{
			Log.v(LOG_TAG, "USB_CONNECTED");
			mReceiver.onUsbConnected();
		}

		if (action.equals(Usb.ACTION_USB_DISCONNECTED))
		{
			Log.v(LOG_TAG, "USB_DISCONNECTED");
			mReceiver.onUsbDisconnected();
		}

		if (action.equals(Usb.ACTION_USB_STATE))
		{
			Bundle extras = intent.getExtras();

			// Connection status
			boolean connected = extras.getBoolean(Usb.USB_CONNECTED);
			logStatus("USB", connected);
			// Connected or disconnected is reported on every state broadcast, not only when the
			// state changes, so listeners may see the same call repeated.
			if (connected)
			{
				mReceiver.onUsbConnected();
			}
			else
			{
				mReceiver.onUsbDisconnected();
			}

			// USB Functions: adb, mass_storage, mtp, rndis
			HashMap<String, String> functions = new HashMap<String, String>();
			// Each value is the extra's raw string and is null when the extra is absent. The map
			// always holds these four keys.
			functions.put(Usb.USB_FUNCTION_ADB, extras.getString(Usb.USB_FUNCTION_ADB));
			functions.put(Usb.USB_FUNCTION_MASS_STORAGE, extras.getString(Usb.USB_FUNCTION_MASS_STORAGE));
			functions.put(Usb.USB_FUNCTION_MTP, extras.getString(Usb.USB_FUNCTION_MTP));
			functions.put(Usb.USB_FUNCTION_RNDIS, extras.getString(Usb.USB_FUNCTION_RNDIS));
			for (String function : functions.keySet())
				Log.v(LOG_TAG, "USB function " + function + ": " + functions.get(function));
			// Called after the connection callback, with a new map for each broadcast.
			mReceiver.onUsbFunctions(functions);

		}

	}

	/**
	 * Maps the battery plug type to a USB state. Only USB charging counts as connected; every
	 * other outcome is reported as disconnected.
	 */
	protected void receivedBatteryChangedEvent(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d(LOG_TAG, String.format("Received BatteryChanged Event: %s (%s)\n",
				intent.getAction(), intent.getDataString()));

		if (action.equals(Intent.ACTION_BATTERY_CHANGED))
		{
			Bundle extras = intent.getExtras();

			int plugged = extras.getInt("plugged", -1); // int: 0 for
															// unplugged, 1 for
															// AC charging, 2
															// for USB
			int health = extras.getInt("health", -1); // int:
															// BATTERY_HEALTH_UNKNOWN
															// =
															// 1;BATTERY_HEALTH_GOOD
															// =
															// 2;BATTERY_HEALTH_OVERHEAT
															// =
															// 3;BATTERY_HEALTH_DEAD
															// =
															// 4;BATTERY_HEALTH_OVER_VOLTAGE
															// =
															// 5;BATTERY_HEALTH_UNSPECIFIED_FAILURE
															// =
															// 6
			int icon_small = extras.getInt("icon-small", -1);
			int level = extras.getInt("level", -1);
			// Defaults to false when the extra is absent.
			boolean present = extras.getBoolean("present");
			int scale = extras.getInt("scale", -1);
			int status = extras.getInt("status", -1); // int:
															// BATTERY_STATUS_UNKNOWN
															// =
															// 1;BATTERY_STATUS_CHARGING
															// =
															// 2;BATTERY_STATUS_DISCHARGING
															// =
															// 3;BATTERY_STATUS_NOT_CHARGING
															// =
															// 4;BATTERY_STATUS_FULL
															// = 5
			String technology = extras.getString("technology");
			int temperature = extras.getInt("temperature", -1);
			int voltage = extras.getInt("voltage", -1);

			Log.d(LOG_TAG,
					String.format("updateBattery level:%d status:%d health:%d present:%s voltage:%d temperature:%d technology:%s icon:%d scale:%d",
							level, status, health, Boolean.toString(present), voltage, temperature,
							technology, icon_small, scale));

			// For example, plugged 2 (BATTERY_PLUGGED_USB) calls onUsbConnected, while 1 (AC), 0,
			// -1 or any other value calls onUsbDisconnected.
			switch (plugged)
			{
				case BatteryManager.BATTERY_PLUGGED_AC:
					Log.v(LOG_TAG, "BATTERY_PLUGGED_AC");
					mReceiver.onUsbDisconnected();
					break;
				case BatteryManager.BATTERY_PLUGGED_USB:
					Log.v(LOG_TAG, "BATTERY_PLUGGED_USB");
					mReceiver.onUsbConnected();
					break;
				// -1 is the default above, used when the plugged extra is missing.
				case -1:
				case 0:
					Log.e(LOG_TAG, "BATTERY_(" + plugged + ") - undefined");
					mReceiver.onUsbDisconnected();
					break;
				default:
					Log.v(LOG_TAG, "BATTERY_(" + plugged + ") - other");
					mReceiver.onUsbDisconnected();
					break;
			}
		}

	}

	/**
	 * Logs at verbose level, for example "USB is connected" or "USB is not connected".
	 */
	private void logStatus(String what, boolean connected)
	{
		StringBuffer msg = new StringBuffer(what).append(" is ").append(connected ? "" : "not ")
				.append("connected");
		Log.v(LOG_TAG, msg.toString());
	}

	/**
	 * Simple listener for USB connect and disconnect events.
	 */
	public interface UsbConnectedReceiver
	{
		public void onUsbDisconnected();

		public void onUsbConnected();

		/**
		 * Called only on the USB_STATE path, with the four function keys and their possibly null
		 * values.
		 */
		public void onUsbFunctions(HashMap<String, String> functions);
	}

	/**
	 * Intent Matching Strings.
	 */
	public static class Usb
	{
		/**
		 * The only action the constructor registers for on Honeycomb and later.
		 */
		public static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

		public static final String ACTION_USB_CONNECTED = "android.hardware.action.USB_CONNECTED";

		public static final String ACTION_USB_DISCONNECTED = "android.hardware.action.USB_DISCONNECTED";

		/**
		 * Key of the boolean extra read from USB_STATE broadcasts.
		 */
		public static final String USB_CONNECTED = "connected";

		public static final String USB_FUNCTION_ADB = "adb";

		public static final String USB_FUNCTION_MASS_STORAGE = "mass_storage";

		public static final String USB_FUNCTION_MTP = "mtp";

		public static final String USB_FUNCTION_RNDIS = "rndis";

		public static final String USB_FUNCTION_ENABLED = "enabled";

		public static final String USB_FUNCTION_DISABLED = "disabled";

	}
}
