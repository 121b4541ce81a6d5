/*
 * Turns a new-picture broadcast into an ACTION_SEND launch of LauncherActivity. It reacts to
 * either the camera's action or the app's own INTENT_NEW_PICTURE, which
 * PicturesFolderObserverService sends for JPEG files in DCIM. The launch happens only when
 * auto-upload is switched on and a server path is set in the default shared preferences.
 */
package com.obtazo.android.webdavbrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.webdavbrowser.activity.LauncherActivity;

public class OnNewPictureReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = OnNewPictureReceiver.class.getSimpleName();
	public static final String INTENT_NEW_PICTURE = "com.obtazo.android.webdavbrowser.NEW_PICTURE";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(LOG_TAG,new StringBuffer("Received ")
						.append(action)
						.append(" broadcast: ")
						.append(intent.getDataString())
						.toString());
		if (TextUtils.equals(action, "com.android.camera.NEW_PICTURE") || TextUtils.equals(action, INTENT_NEW_PICTURE)) {
			// check prefs to decide if we need to upload
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			Resources res = context.getResources();
			boolean enabled = sharedPreferences.getBoolean(res.getString(R.string.connectbrowserlib_pref_autoupload_pictures_key), false);
			String serverPath = sharedPreferences.getString(res.getString(R.string.connectbrowserlib_pref_autoupload_serverpath_key), null);
			// Both conditions are required; if the switch is off or the path is null or empty,
			// nothing is launched.
			if(enabled && !TextUtils.isEmpty(serverPath)) {				
				// start send activity
				Intent sendIntent = new Intent(Intent.ACTION_SEND, intent.getData(), context, LauncherActivity.class);
				sendIntent.putExtras(intent);
				sendIntent.putExtra("target_server_uri", serverPath);
				// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no activity
				// task to start into.
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
				context.startActivity(sendIntent);
			}
			
		}
		
		
		
	}

}
