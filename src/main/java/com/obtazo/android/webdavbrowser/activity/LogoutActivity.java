/*
 * Shows a wait screen while it logs out of the connection service. It binds through
 * ConnectionBinder. Once connected, an AsyncTask stops the service off the main thread if it
 * reports connected. onPostExecute and the terminated broadcast both lead to onServiceTerminated.
 * That method runs its work only once: it unbinds, clears auto-login and the stored password
 * unless told to keep them, starts the target activity, and finishes.
 */
package com.obtazo.android.webdavbrowser.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.common.ui.BaseActivity;
import com.obtazo.android.webdavbrowser.ConnectionBinder;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.DeviceInfos;
import com.obtazo.android.webdavbrowser.R;

public class LogoutActivity extends BaseActivity implements ServiceConnection
{
	final static String LOG_TAG = LogoutActivity.class.getSimpleName();
	/**
	 * Boolean extra; when true, the auto-login flag and the stored password are left unchanged.
	 */
	final static String EXTRA_KEEP_PREFS = "keep_prefs";
	/**
	 * Fully qualified class name of the activity to open after logout; without the extra
	 * LauncherActivity is opened.
	 */
	final static String EXTRA_TARGET_ACTIVITY = "target_activity";
	private ConnectionBinder mBinder = null;
	/**
	 * Guards onServiceTerminated, which the task result and the broadcast can both reach.
	 */
	private boolean isServiceTerminated = false;
	
	private Handler mHandler;
	private DeviceInfos mDeviceInfos;
	private AsyncTask<Void, Void, Void> mTask;
	
	final BroadcastReceiver mNCConnPointReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onConnPointReceived(context, intent);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// this activity uses the custom title
        boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.wait_activity);
		
        // we change the window title
		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		
		TextView titleView = (TextView) findViewById(R.id.title);
		ImageView iconView = (ImageView) findViewById(R.id.icon);
		titleView.setText(R.string.connectbrowserlib_app_name);
		iconView.setImageResource(R.drawable.browser_app_icon);
		
		mHandler = new Handler();
		Log.v(LOG_TAG,"onCreate()");
		mBinder = new ConnectionBinder(this);
		mBinder.startAndBindService( this );
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels a stop task that is still running so it cannot call onServiceTerminated after
		// the activity is destroyed.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			mTask.cancel(true);
			mTask = null;
		}
		mBinder.unbindService();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver( mNCConnPointReceiver );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction( ConnectionService.INTENT_NCCONNPOINT_TERMINATED );
		// Only the terminated broadcast matters here; it covers a stop that finishes after the
		// task has checked the status.
		registerReceiver( mNCConnPointReceiver, filter );
		Log.v(LOG_TAG,"registerd receiver");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Log.v(LOG_TAG,"connected");
		mTask = new AsyncTask<Void, Void, Void>()
		{

			// Runs off the main thread so the stop call does not block the UI; if the service is
			// not bound and connected, nothing is stopped.
			@Override
			protected Void doInBackground(Void... params)
			{
				// stop the connection service
				if (mBinder.isServiceBound() && mBinder.isServiceConnected()) {
					try {
						if (mBinder.getService().getStatus() == ConnectionService.STATUS_CONNECTED) {
							Log.v(LOG_TAG,"stop NC service");
							mBinder.getService().stop();
						}
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "Error stopping service: " + e.getMessage());
						e.printStackTrace();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				try
				{
					// If the service still reports connected, the stop is still in progress, so
					// completion waits for the terminated broadcast.
					if (mBinder.getService().getStatus() != ConnectionService.STATUS_CONNECTED)
					{
						Log.v(LOG_TAG,"NC service stopped.");
						onServiceTerminated();
					}
				}
				catch (RemoteException e)
				{
					Log.e(LOG_TAG, "Error stopping service: " + e.getMessage());
					e.printStackTrace();
				}
			}
			
		}.execute((Void) null);
	}
	
	private void onConnPointReceived(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.v(LOG_TAG,"received NC service action " + action);

		if (TextUtils.equals(action, ConnectionService.INTENT_NCCONNPOINT_TERMINATED) ) {
			onServiceTerminated();
		}
	}
	
	/**
	 * should be called after NC service was terminated successfully
	 */
	private synchronized void onServiceTerminated()
	{
		Log.v(LOG_TAG,"service terminated...");
		if(isServiceTerminated)
		{
			Log.v(LOG_TAG,"ignore duplicate service terminated...");
			return;
		}
		isServiceTerminated = true;
		// unbind the service
		mBinder.unbindService();
		
		// Preferences are committed in both cases, even when keepPrefs leaves nothing to write.
		boolean keepPrefs = getIntent().getBooleanExtra(EXTRA_KEEP_PREFS, false);
		
		// disable the automatic login on the next login
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (!keepPrefs)
		{
			prefs.putBoolean(getString(R.string.connectbrowserlib_pref_autologin_key), false);
			prefs.putString(getString(R.string.libneroconnect_pref_registrarPassword_key), "");
		}
		prefs.commit();
		
		// start the target activity, the launcher activity by default
		Class<?> clazz = null;
		
		// If the extra is present but empty, or names a class that cannot be loaded, clazz stays
		// null and the activity just finishes.
		if (!getIntent().hasExtra(LogoutActivity.EXTRA_TARGET_ACTIVITY))
		{
			clazz = LauncherActivity.class;
		}
		else
		{
			String classname = getIntent().getStringExtra(LogoutActivity.EXTRA_TARGET_ACTIVITY);
			if (!TextUtils.isEmpty(classname))
			{
				try
				{
					clazz = Class.forName(classname);
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (clazz != null)
		{
			Intent intent = new Intent(this, clazz);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
	}
}
