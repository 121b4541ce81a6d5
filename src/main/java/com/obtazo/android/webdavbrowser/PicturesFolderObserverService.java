/*
 * Watches the DCIM folder on external storage and announces finished JPEG files by broadcasting
 * INTENT_NEW_PICTURE, which OnNewPictureReceiver turns into an upload launch. onCreate builds the
 * FolderObserver only if DCIM exists as a directory. Each onStart re-reads the auto-upload
 * preference and stops the service when the preference is off or there is nothing to observe.
 * onDestroy removes the observers, and the preferences loaded in onStart are read again on every
 * file event.
 */
package com.obtazo.android.webdavbrowser;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class PicturesFolderObserverService extends Service implements FolderObserver.EventReceiver {
	
	private static final String LOG_TAG = PicturesFolderObserverService.class.getSimpleName();
	private FolderObserver mDcimObserver;
	private SharedPreferences mSharedPreferences;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOG_TAG, "Creating observing service");
		setupObservers();
	}
	
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "Destroying observing service");
		// destroy all observers (cleanup)
		if(mDcimObserver != null) {
			mDcimObserver.removeObservers();
			mDcimObserver = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		checkAutouploadPreference();
	}
	
	/**
	 * Returns true only when an observer exists and auto-upload is enabled. It also loads
	 * mSharedPreferences, which onFileEvent reads.
	 */
	private boolean checkAutouploadPreference() {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean enabled = mSharedPreferences.getBoolean(getResources().getString(R.string.connectbrowserlib_pref_autoupload_pictures_key), false);
		if(mDcimObserver != null) {
			if(!enabled) {
				Log.i(LOG_TAG,"Stop observing folders in \""+mDcimObserver.getPath()+"\"");
				stopSelf();
				return false;
			} else {
				Log.i(LOG_TAG,"Continue observing folders in \""+mDcimObserver.getPath()+"\"");
				return true;
			}
		} else {
			Log.i(LOG_TAG, "Nothing to observe");
			stopSelf();
			return false;
		}
		
	}
	
	private synchronized void setupObservers() {
		String directory = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "DCIM";
		File dcim = new File(directory);
		if (dcim.exists() && dcim.isDirectory()) {
			// event mask: close-after-write (8) | moved-to (128)
			mDcimObserver = new FolderObserver(dcim, this, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
			Log.d(LOG_TAG, "Prepared for observing folders in \"" + mDcimObserver.getPath() + "\"");
		}
	}

	
	@Override
	public void onFileEvent(int event, File file) {
		
		// Masking with ALL_EVENTS drops extra flag bits so the case labels can match. CLOSE_WRITE
		// covers a file written in place and MOVED_TO covers a file renamed into the folder.
		switch(event & FileObserver.ALL_EVENTS) {
		// close-after-write
		case FileObserver.CLOSE_WRITE:
		// moved-to
		case FileObserver.MOVED_TO:
			Log.i(LOG_TAG, "Finished writing " + file.getPath());
			// Lower-casing with Locale.ROOT lets "IMG_1.JPG" match regardless of the device
			// language.
			String lowerPath = file.getPath().toLowerCase(Locale.ROOT);
			if(lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg")) {
				Uri uri = Uri.fromFile(file);
				if(uri == null)
					return;
				// The preference is checked again for each file, so turning auto-upload off takes
				// effect without waiting for the next onStart.
				boolean enabled = mSharedPreferences.getBoolean(getResources().getString(R.string.connectbrowserlib_pref_autoupload_pictures_key), false);
				String serverPath = mSharedPreferences.getString(getResources().getString(R.string.connectbrowserlib_pref_autoupload_serverpath_key), null);
				if(enabled && !TextUtils.isEmpty(serverPath)) {
					Intent intent = new Intent(OnNewPictureReceiver.INTENT_NEW_PICTURE, uri);
					// Sets the explicit image/jpeg type while keeping the same file URI as data.
					intent.setDataAndType(uri, "image/jpeg");
					Log.d(LOG_TAG, "Send intent "+intent.toString());
					sendBroadcast(intent);
				}
			}

			break;


		}
		
	}
	
	

}
