/*
 * Manages Bluetooth as one of the app's network interfaces by wrapping a BtConnPoint, which the
 * constructor creates only when the SDK level and the device allow it. Whether that object exists
 * decides every capability answer (supported, available, can enable), and onCleanup drops it.
 * enableHardware starts the connection point and makes the device discoverable. The inner listener
 * then reacts to adapter state callbacks: it opens the HTTP port, updates the shared mStatus
 * object and forwards it to the listener given through setListener.
 */
package com.obtazo.android.neroconnect.backgroundservice.interfacecontroller;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtazo.android.neroconnect.Globals;
import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.mobilesync.bluetooth.BtConnPoint;
import com.obtazo.mobilesync.bluetooth.IBtConnPointListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class BluetoothController implements InterfaceController {
	private static final String LOG_TAG = BluetoothController.class.getSimpleName();
	public static final int TYPE = InterfaceController.INTERFACE_BLUETOOTH;
	private OnStateChangeListener mOnStateChangeListener;
	private final AbstractBackgroundService mBgService;
	private final Handler mHandler;
	private BtConnPoint mBtConnPoint = null;
	/**
	 * One status object is kept for the controller's whole life and updated in place by the inner
	 * listener, so callers of getStatus see later state changes through the same reference.
	 */
	private InterfaceStatus mStatus;

	public BluetoothController(AbstractBackgroundService bgService, Handler handler) {
		Log.d(LOG_TAG, "Setup controller " + getClass().getSimpleName());
		mBgService = bgService;
		mHandler = handler;
		// initialize mStatus with UNKNOWN and no address
		mStatus = InterfaceStatus.getDefaultStatus();
		// Any failure during the check or construction is caught; if it happens before the
		// assignment, mBtConnPoint stays null and the controller reports itself unsupported.
		try {
			if ((Globals.SDK_VERSION >= Build.VERSION_CODES.ECLAIR) && (BtConnPoint.bluetoothSupported())) {
				mBtConnPoint = new BtConnPoint(mBgService, mHandler,
						new MyBtConnPointListener(mBgService), "D00C29FE-C334-4e9a-98BF-75EC82F840A8");
				// Determine the interface address
				try {
					// use the local host address
					mStatus.mAddress = InetAddress.getLocalHost();
				} catch (UnknownHostException e) {
					Log.w(LOG_TAG, "Failed to get Bluetooth address.");
				}
			}
			else {
				Log.d(LOG_TAG, "Bluetooth not supported.");
			}
		} catch (Throwable t) {
			Log.w(LOG_TAG, "Failed to get Bluetooth address.");
		}
	}

	@Override
	public boolean enableInterface() {
		// canEnableHardware equals isSupported, so this returns false only when no BtConnPoint
		// exists; otherwise enableHardware runs even if the adapter is already on.
		if (!isHardwareEnabled() && !canEnableHardware()) {
			return false;
		}
		enableHardware();
		return true;
	}

	@Override
	public void disableInterface() {
	}

	@Override
	public boolean isEnabled() {
		return isHardwareEnabled();
	}

	@Override
	public boolean enableHardware() {
		// Here mBtConnPoint is null, so isHardwareEnabled yields false.
		if (!canEnableHardware()) {
			return isHardwareEnabled();
		}
		if (mBtConnPoint != null) {
			mBtConnPoint.start();
		}
		if (mBtConnPoint != null) {
			// The device stays discoverable for 60 seconds.
			mBtConnPoint.enableBTDiscoverable(60/*seconds*/);
		}
		return true;
	}

	@Override
	public void disableHardware() {
		if (!canEnableHardware()) {
			return;
		}
	}

	@Override
	public boolean isHardwareEnabled() {
		if (mBtConnPoint != null) {
			return mBtConnPoint.isEnabled();
		}else{
			return false;
		}
	}

	@Override
	public boolean isHardwareAvailable() {
		// has a Bluetooth controller on board
		if (!isSupported()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean canEnableHardware() {
		if (!isSupported()) {
			return false;
		}
		return true;
	}

	@Override
	public InterfaceStatus getStatus() {
		return (mStatus);
	}

	@Override
	public void onCleanup() {
		if (mBtConnPoint != null) {
			mBtConnPoint.disable();
			// Once this is null, isSupported, canEnableHardware and isHardwareEnabled all return
			// false, and triggerScan does nothing.
			mBtConnPoint = null;
		}
	}

	@Override
	public void getHardwareLock() {
		//nothing to do
	}

	@Override
	public void releaseHardwareLock() {
		//nothing to do
	}

	@Override
	public boolean isSupported() {
		// Every capability check in this class reduces to this test.
		return (mBtConnPoint != null);
	}

	@Override
	public void setListener(OnStateChangeListener listener) {
		mOnStateChangeListener = listener;
	}

	/**
	 * Returns name of this interface type
	 * 
	 * @return Name
	 */
	@Override
	public String getName() {
		return ("BT");
	}

	@Override
	public void triggerScan() {
		if (mBtConnPoint != null) {
			mBtConnPoint.startDiscovery();
		}
	}

	@Override
	public boolean requiresSsdp() {
		return false; // Bluetooth hasn't SSDP discovery
	}

	@Override
	public void notifyWiFiChanged(boolean wifiEnabled) {
	}

	@Override
	public void notifyUsbChanged(boolean isUsbEnabled) {
	}

	/**
	 * Listener for listening events fired from @BtConnPoint
	 *
	 */
	protected class MyBtConnPointListener implements IBtConnPointListener {
		Context mContext = null;

		public MyBtConnPointListener(Context context) {
			mContext = context;
		}

		@Override
		public void discoveryStarted() { }
		
		@Override
		public void deviceFound(BluetoothDevice d) { }
		
		@Override
		public void discoveryEnded(List<BluetoothDevice> devices) { }
		
		@Override
		public void stateChanged(int state) {
			// STATE_STARTED opens the HTTP listener and marks the interface available; interrupted
			// or stopped marks it unavailable.
			if (state == BtConnPoint.STATE_STARTED) {
				// = Bluetooth adapter is on and ready to use
				
				// open the configured HTTP port
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				// The port preference is stored as a string and defaults to "8080" when unset. A
				// non-numeric value falls back to the same default.
				int PORT;
				try {
					// For example, a stored "9000" gives port 9000, while "abc" or an unset key
					// gives 8080.
					PORT = Integer.parseInt(
							sp.getString(mContext.getString(R.string.libneroconnect_pref_httpPort_key), "8080"));
				} catch (NumberFormatException e) {
					Log.w(LOG_TAG, "Invalid HTTP port preference, using default.");
					PORT = 8080;
				}
				mBtConnPoint.startListening(PORT);
				
				// save in status
				mStatus.mState = InterfaceStatus.STATE_AVAILABLE;
			} else if ((state == BtConnPoint.STATE_INTERRUPTED) ||
				(state == BtConnPoint.STATE_STOPPED)) {
				// = Bluetooth adapter is no longer available
				mStatus.mState = InterfaceStatus.STATE_UNAVAILABLE;
			}
			// notify status change
			if (mOnStateChangeListener != null) {
				// The listener is called on every state callback, including states not handled
				// above, in which case mStatus goes out unchanged; networkChanged is always false
				// here.
				mOnStateChangeListener.onStateChange(TYPE, mStatus, false);
			}
		}
		
		@Override
		public void bluetoothDiscoverable(boolean discoverable) { }
	}
}
