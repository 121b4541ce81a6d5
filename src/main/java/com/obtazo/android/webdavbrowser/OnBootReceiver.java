/*
 * Starts PicturesFolderObserverService on any broadcast it receives, whatever the action, using an
 * explicit component built from the app package and the service class name. A SecurityException is
 * logged rather than rethrown, so a failed start only leaves a warning.
 */
package com.obtazo.android.webdavbrowser;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

	private static String LOG_TAG = OnBootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(LOG_TAG, this.getClass().getName() + ": Received event: "
				+ action);

		try {
			String packageName = context.getPackageName();
			String className = PicturesFolderObserverService.class.getName();
			Log.i(LOG_TAG,this.getClass().getName() + ": Starting pictures folder observer service now... ");
			ComponentName cn = new ComponentName(packageName, className);
			Log.i(LOG_TAG,this.getClass().getName() + ": component name: " + cn.toString());
			// startService returns null when no service matches the component, which is logged as
			// not found.
			ComponentName c = context.startService(new Intent().setComponent(cn));
			if(c != null) {
				Log.i(LOG_TAG, "Service started.");
			} else {
				Log.w(LOG_TAG, "Service not found.");
			}
		} catch(SecurityException e){
			Log.w(LOG_TAG, "Security exception while starting service: " + e.getMessage());
		}

	}

	
}
