/*
 * Ties a caller's component to ConnectionService for the life of a Session. The Session
 * constructor starts the service and binds to it. Only if binding succeeds does it register itself
 * for five service broadcasts. The binder it gets back is cast to IConnectionService, kept for
 * getConnection and passed on to the caller's ServiceConnection. finish undoes the bind and the
 * receiver registration and drops the Context, so a second call does nothing.
 */
package com.obtazo.android.webdavbrowser;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class SessionManager {
	/**
	 * Serves as both the ServiceConnection and the BroadcastReceiver, so the same object is passed
	 * to bind, unbind, register and unregister.
	 */
	public static class Session extends BroadcastReceiver implements ServiceConnection {
		private static final String LOG_TAG = SessionManager.class.getSimpleName() + ".Session";
		
		private boolean           mIsBound = false;
		private Context           mContext = null;
		private IConnectionService mService = null;
		private ServiceConnection mConnection = null;
		
		public Session(Context context, ServiceConnection connection) {
			mContext = context;
			mConnection = connection;
			
			// Start the connection service
			Intent intent = new Intent(mContext, ConnectionService.class);
			// The service is started first because bindService below uses flags 0, without
			// BIND_AUTO_CREATE, so the bind does not create the service itself.
			mContext.startService(intent);
			
			// Now bind the activity to the service
	        mIsBound = mContext.bindService(intent, this, 0);
	        if (mIsBound) {
	        	Log.i(LOG_TAG, "Session started.");
	        	// Register for broadcast of interest
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectionService.INTENT_NCCONNPOINT_STARTED);
				filter.addAction(ConnectionService.INTENT_NCCONNPOINT_TERMINATED);
				filter.addAction(ConnectionService.INTENT_NCCONNPOINT_DEVICE_ADDED);
				filter.addAction(ConnectionService.INTENT_NCCONNPOINT_DEVICE_CHANGED);
				filter.addAction(ConnectionService.INTENT_NCCONNPOINT_DEVICE_REMOVED);
				mContext.registerReceiver(this, filter);
	        }
	        else {
	        	Log.e(LOG_TAG, "Failed to start session. Service could not be bound.");
	        }
		}
		
		// Get service connection
		public IConnectionService getConnection() {
			// Null until onServiceConnected has run, and null again after onServiceDisconnected.
			return mService;
		}
		
		// Called when connection service is bound
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(LOG_TAG, "Service connected.");
			// The cast assumes the service's binder implements IConnectionService; a binder that
			// does not makes this throw ClassCastException.
			mService = ((IConnectionService) service);
			// The caller's ServiceConnection is notified only after mService is set, so
			// getConnection already returns the service inside its callback.
			mConnection.onServiceConnected(className, service);
		}
		
		// Called when service terminates abnormally
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(LOG_TAG, "Service disconnected.");
			mService = null;
			mConnection.onServiceDisconnected(className);
		}
		
		// Broadcast receiver. Called when a broadcast from the service is received; only logs the action.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, (new StringBuffer("Broadcast received: ").append(intent.getAction())).toString());
		}
		
		/**
		 * Synchronized, so concurrent calls cannot both unbind; setting mContext to null below
		 * makes every later call a no-op.
		 */
		public synchronized void finish() {
			if (mContext != null) {
				// Service and receiver are only registered when binding succeeded
				if (mIsBound) {
					//unbinding service
					mContext.unbindService(this);
					mContext.unregisterReceiver(this);
					mIsBound = false;
				}
				mContext = null;
				Log.i(LOG_TAG, "Session finished.");
			}
		}
	};
	
	/**
	 * The caller keeps the returned Session and calls finish on it to release the bind and the
	 * receiver.
	 */
	public static Session startSession(Context context, ServiceConnection connection) {
		return new Session(context, connection);
	}
};
