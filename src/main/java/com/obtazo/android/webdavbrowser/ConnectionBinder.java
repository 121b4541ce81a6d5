package com.obtazo.android.webdavbrowser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obtazo.android.webdavbrowser.activity.LauncherActivity;

/**
 * Binds an activity to ConnectionService and forwards connect and disconnect to a second
 * ServiceConnection once the service reports status 1.
 */
public class ConnectionBinder implements ServiceConnection {

	Activity mActivity = null;
	boolean mIsServiceBound = false;
	IConnectionService mService;
	ServiceConnection mServiceConnection;
	
	/**
	 * Ctor of a ConnectionBinder.<br/>
	 * It will handle the bind and creation of the
	 * ConnectionService-Service.
	 *
	 * @param activity
	 */
	public ConnectionBinder(Activity activity) {
		
		mActivity = activity;
	}
	
	public void startAndBindService(ServiceConnection serviceConnection) {
		
		mServiceConnection = serviceConnection;

		Intent i = new Intent(mActivity, ConnectionService.class);
	    mActivity.startService(i);
	    // Flag 0 means the bind does not create the service. It relies on the startService call
	    // above, so the service keeps running after unbind until it is stopped.
	    mIsServiceBound = mActivity.bindService(i, this, 0);
	}
	
	public void unbindService() {
		
		// Guards against unbinding a connection that is not bound, which Android rejects with
		// IllegalArgumentException.
		if (mIsServiceBound) {
			mActivity.unbindService(this);  
			mIsServiceBound = false;
		}
	}
	
	/**
	 * Returns true if the ConnectionService is bound, else false.
	 * 
	 * @note a bind could be done, but the onServiceConnected was not yet called, see {@link #isServiceConnected()}
	 * 
	 * @return
	 */
	public boolean isServiceBound() {
		
		return mIsServiceBound;
	}

	/**
	 * Returns true if {@link ServiceConnection#onServiceConnected(ComponentName, IBinder)} was already called.
	 *
	 * @return
	 */
	public boolean isServiceConnected() {
		
		return (mService != null);
	}
	
	public IConnectionService getService() {
		
		return mService;
	}
	
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		
		// The direct cast only succeeds when the binder object itself implements
		// IConnectionService.
		mService = (IConnectionService) iBinder;
		
		boolean receivedServiceInfos = false;
		try {
			receivedServiceInfos = ConnectionService.STATUS_CONNECTED == mService.getStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// A status other than 1, or a RemoteException, sends any activity except LauncherActivity
		// back to the launcher, and the forwarded callback is never called.
		if (receivedServiceInfos == false && !mActivity.getClass().equals(LauncherActivity.class)) {
			
			LauncherActivity.forceLauncherActivity(mActivity);
			mActivity.finish();
			return;
		}
		
		if (mServiceConnection != null) { 
			mServiceConnection.onServiceConnected(componentName, iBinder);
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		
		// mIsServiceBound stays true here, because the binding remains registered until
		// unbindService.
		mService = null;
		if (mServiceConnection != null) { 
			mServiceConnection.onServiceDisconnected(componentName);
		}
	}
}
