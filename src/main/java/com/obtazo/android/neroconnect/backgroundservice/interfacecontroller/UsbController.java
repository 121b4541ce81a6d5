/*
 * Reports USB as an interface whose availability follows USB connect events and the preference
 * behind libneroconnect_pref_requiresConnectUsb_key. notifyUsbChanged updates the InterfaceStatus
 * and tells the listener only when the state really changes. Enabling or disabling the interface
 * only logs, and the hardware methods change nothing. When that preference is false,
 * canEnableHardware returns true and the interface counts as available whatever the cable state.
 */
package com.obtazo.android.neroconnect.backgroundservice.interfacecontroller;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.ServerController;

public class UsbController implements InterfaceController
{
	private final static String LOG_TAG = AbstractBackgroundService.class
			.getSimpleName();
	public static final int TYPE = InterfaceController.INTERFACE_USB;

	private final AbstractBackgroundService mBgService;
	private InterfaceStatus mStatus;
	private OnStateChangeListener mOnStateChangeListener;

	public UsbController(AbstractBackgroundService service,
			ServerController controller)
	{
		Log.d(LOG_TAG, "Setup controller " + getClass().getSimpleName());
		mBgService = service;
		// Stays STATE_UNKNOWN with no address until the first notifyUsbChanged call.
		mStatus = new InterfaceStatus(InterfaceStatus.STATE_UNKNOWN, null);
	}

	@Override
	public boolean enableInterface()
	{
		// isHardwareEnabled always returns true, so this method returns true whatever the
		// preference says.
		if (!isHardwareEnabled())
		{
			if (!canEnableHardware())
			{
				return false;
			}
		}
		Log.d(LOG_TAG, "enable interface");
		return true;
	}

	@Override
	public void disableInterface()
	{
		Log.d(LOG_TAG, "disable interface");
	}

	@Override
	public boolean isEnabled()
	{
		// True when the preference does not require USB; otherwise true only after a connected
		// event has set STATE_AVAILABLE.
		return isHardwareAvailable();
	}

	@Override
	public boolean isHardwareAvailable()
	{
		if (!isSupported())
		{
			return false;
		}

		/*
		 * Available if the hardware can be enabled; otherwise it depends on
		 * the state from the USB-status.
		 */
		return canEnableHardware() || mStatus.mState == InterfaceStatus.STATE_AVAILABLE;
	}

	@Override
	public boolean isHardwareEnabled()
	{
		return true;
	}

	@Override
	public boolean canEnableHardware()
	{
		if (!isSupported())
		{
			return false;
		}

		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mBgService
						.getApplicationContext());
		// The preference defaults to false, so when nothing is stored the hardware counts as
		// enableable.
		return !settings.getBoolean(mBgService.getString(R.string.libneroconnect_pref_requiresConnectUsb_key), false);
	}

	@Override
	public boolean isSupported()
	{
		/* USB is always supported. */
		return true;
	}

	@Override
	public void getHardwareLock()
	{
		/* Nothing todo. */
	}

	@Override
	public void releaseHardwareLock()
	{
		/* Nothing todo. */
	}

	@Override
	public boolean enableHardware()
	{
		if (!canEnableHardware())
		{
			return isHardwareEnabled();
		}
		return true;
	}

	@Override
	public void disableHardware()
	{
		/* Not supported */
		if (!canEnableHardware())
		{
		}
	}

	@Override
	public void triggerScan()
	{
		/* Do nothing */
	}

	@Override
	public InterfaceStatus getStatus()
	{
		return mStatus;
	}

	@Override
	public void notifyWiFiChanged(boolean connected)
	{
		/* Nothing todo. */
	}

	@Override
	public void notifyUsbChanged(boolean connected)
	{
		Log.d(LOG_TAG, getClass().getSimpleName()
				+ ": Recieved USB status change ("
				+ (connected ? "" : "dis") + "connected).");
		int newState = connected ? InterfaceStatus.STATE_AVAILABLE
				: InterfaceStatus.STATE_UNAVAILABLE;
		// Repeated events with the same state are ignored; for example, two connected events in a
		// row fire the listener only once.
		if (newState != mStatus.mState)
		{
			Log.v(LOG_TAG, getClass().getSimpleName() + ": new status: "
					+ ((newState != InterfaceStatus.STATE_AVAILABLE) ? "un" : "")
					+ "available.");

			mStatus.mState = newState;
			final OnStateChangeListener listener = mOnStateChangeListener;
			if (listener != null)
			{
				// The listener is read once into a local so the null check and the call use the
				// same object; the last argument is true on disconnect.
				listener.onStateChange(TYPE, mStatus, !connected);
			}
		}
	}

	@Override
	public void onCleanup()
	{
		/* Nothing to cleanup. */
	}

	@Override
	public boolean requiresSsdp()
	{
		return false;
	}

	@Override
	public void setListener(OnStateChangeListener listener)
	{
		mOnStateChangeListener = listener;
	}

	@Override
	public String getName()
	{
		return "USB";
	}
}
