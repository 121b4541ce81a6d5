package com.obtazo.android.kwiksync.utils;

import android.content.Context;
import android.os.PowerManager;

import com.obtazo.android.kwiksync.entity.Settings;

/**
 * Holds the one full wake lock of the app. The lock is shared by every instance, so an instance
 * made only to switch it off releases the lock another instance acquired. Switching it on takes
 * effect only while the keep-awake setting is on.
 */
public class WakeLockUtil {

	private static PowerManager.WakeLock sWakeLock;

	private final Context mCtx;

	public WakeLockUtil(Context ctx) {
		this.mCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public void switchWakeLock(boolean on) {
		synchronized (WakeLockUtil.class) {
			if (on) {
				if (!new Settings(mCtx).getKeepDeviceAwake()) {
					return;
				}
				if (sWakeLock == null) {
					PowerManager pm = (PowerManager) mCtx.getSystemService(Context.POWER_SERVICE);
					sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, "kwiksync:full_wakelock");
					sWakeLock.setReferenceCounted(false);
				}
				if (!sWakeLock.isHeld()) {
					sWakeLock.acquire();
				}
			} else if (sWakeLock != null && sWakeLock.isHeld()) {
				sWakeLock.release();
			}
		}
	}
}
