/*
 * Wraps one PowerManager wake lock per instance and keeps two static counts across all instances.
 * One count tracks all acquisitions; the other tracks those by instances whose key equals the RPC
 * service key or the ActivityInputStream key. startWakeLock creates the lock lazily and acquires
 * it, and stopWakeLock releases it; isLocked and isLockedForServiceAccess report whether a count
 * is above zero. Counts change only under the class lock, and the instance's lock field only under
 * the instance lock.
 */
package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import android.content.Context;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.webservice.RPCService;

public class WakeLockHelper {

	private static final String LOG_TAG = WakeLockHelper.class.getSimpleName();

	private static final String ACTIVITY_KEY_RPC = RPCService.class.getSimpleName();
	private static final String STREAM_ACTIVITY_KEY = ActivityInputStream.class.getSimpleName();
	private static int wakeLockRefCount = 0;
	private static int serviceAccessWakeLockRefCount = 0;

	public static boolean isLocked() {
		return wakeLockRefCount > 0;
	}

	public static boolean isLockedForServiceAccess() {
		return serviceAccessWakeLockRefCount > 0;
	}

	private final boolean mServiceAccessLock;

	private boolean mFullWakeLock;

	private final Context mContext;
	private final String mKey;
	private final PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;

	WakeLockHelper(final Context context, final String key) {
		mContext = context;
		mKey = key;
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Only these service-access instances read the full-wake-lock preference and add to the
		// second count.
		mServiceAccessLock = TextUtils.equals(key, ACTIVITY_KEY_RPC)
				|| TextUtils.equals(key, STREAM_ACTIVITY_KEY);
	}

	protected void startWakeLock(final String key) {
		if (mServiceAccessLock) {
			// The preference is re-read on each start, but the flags only matter when the lock is
			// first created, because an existing lock is reused.
			mFullWakeLock = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getBoolean(
					mContext.getString(R.string.libneroconnect_pref_full_wakelock_key), false);
		}
		try {
			synchronized (this) {
				if (mPowerManager != null) {
					if (mWakeLock == null) {
						// A partial lock keeps the CPU running with the screen off. The full
						// variant keeps the screen dim, turns it on when acquired and leaves it on
						// briefly after release.
						final int flags = !mFullWakeLock ? PowerManager.PARTIAL_WAKE_LOCK
								: PowerManager.SCREEN_DIM_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE;
						mWakeLock = mPowerManager.newWakeLock(flags, key);
					}
					synchronized (WakeLockHelper.class) {
						if (mWakeLock != null)
							increaseRefCount();
					}
				}
			}
			if (mWakeLock != null) {
				mWakeLock.acquire();
				Log.v(LOG_TAG, "Wake lock aquired: " + key);
			}
		} catch (final UnsupportedOperationException e) {
			// If creating or acquiring the lock throws, the count taken above is given back and
			// the field cleared, so the next start creates a fresh lock.
			Log.w(LOG_TAG, "Failed to acquire WiFi Lock (" + key + "): " + e.getMessage());
			synchronized (WakeLockHelper.class) {
				if (mWakeLock != null)
					decreaseRefCount();
			}
			mWakeLock = null;
		}
	}

	/**
	 * Each call releases one acquisition and lowers the counts once. The field is cleared only
	 * after the lock reports it is no longer held, so repeated starts need matching stops.
	 */
	protected void stopWakeLock() {
		synchronized (this) {
			if (mWakeLock != null) {
				mWakeLock.release();
				if (!mWakeLock.isHeld()) {
					mWakeLock = null;
				}
				synchronized (WakeLockHelper.class) {
					decreaseRefCount();
				}
				Log.v(LOG_TAG, "Wake lock released.");
			}
		}
	}

	private void increaseRefCount() {
		wakeLockRefCount++;
		if (mServiceAccessLock) {
			serviceAccessWakeLockRefCount++;
		}
	}

	private void decreaseRefCount() {
		wakeLockRefCount--;
		if (mServiceAccessLock) {
			serviceAccessWakeLockRefCount--;
		}
	}
}
