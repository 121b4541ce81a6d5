/*
 * Handles clicks on settings entries by matching the clicked preference's key against string
 * resources: one key clears the stored last-connected host, the other starts the about screen.
 * Each instance registers itself as its own click listener.
 */
package com.obtazo.android.kwiksync.uikit;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obtazo.android.kwiksync.AboutActivity;
import com.obtazo.android.kwiksync.R;
import com.obtazo.android.kwiksync.WifiSyncApplication;

public class ButtonPreference extends Preference implements Preference.OnPreferenceClickListener{

	private Context mCtx;
	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		setOnPreferenceClickListener(this);
		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		if(preference.getKey().equals(mCtx.getString(R.string.pref_last_connection_ip_key))){
			WifiSyncApplication.getInstance().getSetting().setmLastConnectHost("");
		}else if(preference.getKey().equals(mCtx.getString(R.string.pref_about_key))){
			Intent intent = new Intent(mCtx,AboutActivity.class);
			mCtx.startActivity(intent);
		}
		
		// Returning false leaves the click unconsumed, so the framework's default handling for the
		// preference still runs.
		return false;
	}
}
