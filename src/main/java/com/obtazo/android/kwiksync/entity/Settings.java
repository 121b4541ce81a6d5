/*
 * Reads and writes app preferences in the "preference_settings" store. These are the last
 * connected host and network SSID, cached in memory once set, and a flag for keeping the device
 * awake. Every method is synchronized on the instance, so a set and a get from different threads
 * cannot interleave on the cache fields. The host and SSID getters fall back to storage while
 * their cache is still empty, so a new instance returns what an earlier one saved.
 */
package com.obtazo.android.kwiksync.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obtazo.android.kwiksync.R;
import com.obtazo.android.kwiksync.utils.SharedPreferenceUtil;
import com.obtazo.android.kwiksync.utils.WakeLockUtil;

public class Settings {

	static final String LOG_TAG = Settings.class.getSimpleName();
	
	private Context mCtx;
	/**
	 * An empty string means nothing has been set on this instance yet. The getters take that as
	 * the cue to read storage.
	 */
	private String mLastConnectHost = "";
	private String mLastConnectSSID = "";
	
	public Settings(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Once the cache holds a non-empty value, storage is not read again. Later writes to that
	 * preference by other code are therefore not seen through this instance.
	 */
	public synchronized String getmLastConnectHost() {
		if(!mLastConnectHost.equals(""))
			return this.mLastConnectHost;
		else
			return SharedPreferenceUtil.getSharedPreferenceString(mCtx, "preference_settings", 
					mCtx.getString(R.string.pref_last_connection_ip_key));
	}

	/**
	 * Updates the cache and the stored preference together, so both hold the same host after the
	 * call.
	 */
	public synchronized void setmLastConnectHost(String mLastConnectHost) {
		Log.d(LOG_TAG, "set last connect host -> " + mLastConnectHost);
		this.mLastConnectHost = mLastConnectHost;
		SharedPreferenceUtil.setSharedPreferenceString(mCtx, "preference_settings", 
				mCtx.getString(R.string.pref_last_connection_ip_key), this.mLastConnectHost);
	}
	
	public synchronized String getLastConnectSSID(){
		if(!mLastConnectSSID.equals(""))
			return this.mLastConnectSSID;
		else
			return SharedPreferenceUtil.getSharedPreferenceString(mCtx, "preference_settings", 
				mCtx.getString(R.string.pref_last_connection_ssid));
	}
	
	/**
	 * Same pattern as the host setter: the cache and storage are written together under the lock.
	 */
	public synchronized void setmLastConnectSSID(String connectSSID){
		Log.d(LOG_TAG, "set last connect ssid ->" + connectSSID);
		this.mLastConnectSSID = connectSSID;
		SharedPreferenceUtil.setSharedPreferenceString(mCtx, "preference_settings", 
				mCtx.getString(R.string.pref_last_connection_ssid), this.mLastConnectSSID);
	}
	
	// default value is true.
	public synchronized boolean getKeepDeviceAwake(){
	    // No cache is used here, so storage is read on every call.
	    final SharedPreferences sp = mCtx.getSharedPreferences("preference_settings", Context.MODE_PRIVATE);
	    boolean flag = sp.getBoolean(mCtx.getString(R.string.pref_full_wakelock_key), true);
	    if (flag) {
	    	Log.d(LOG_TAG, "keep device awake: flag value -> on");
	    } else {
	    	Log.d(LOG_TAG, "keep device awake: flag value -> off");
	    }
	    
		return flag;
	}
	
	/**
	 * Turning the flag off also releases the wake lock at once through switchWakeLock(false).
	 * Turning it on only stores the flag and takes no lock here.
	 */
	public synchronized void setKeepDeviceAwake(boolean deviceAwake){
		if (deviceAwake) {
			Log.d(LOG_TAG, "keep device awake: set flag on");
		} else {
			Log.d(LOG_TAG, "keep device awake: set flag off");
			new WakeLockUtil(mCtx).switchWakeLock(false);
		}
	    SharedPreferenceUtil.setSharedPreferenceBoolean(mCtx, "preference_settings", 
				mCtx.getString(R.string.pref_full_wakelock_key), deviceAwake);
	}
}
