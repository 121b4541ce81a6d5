/*
 * Base for activities that must stay bound to the backup/restore service while visible. onResume
 * binds the service and registers a receiver for its progress, failure, start and success
 * broadcasts, and onPause unregisters the receiver and unbinds. When the binding listener reports
 * a connection, subclasses get onBoundService on the UI thread, and every broadcast received goes
 * to onReceivedBackupIntent. getService hands out the service interface only while bound, so
 * callers must handle null.
 */
package com.obtazo.android.backupapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.util.Log;

import com.obtazo.android.backup.service.AbstractBackupRestoreService;
import com.obtazo.android.backup.service.BackupServiceConnection;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backupapp.BackupRestoreService;
import com.obtazo.android.common.ui.BaseActivity;

/**
 * Base class for controlling activities which access the {@link BackupRestoreService}.
 */
public abstract class BackupListenerActivity extends BaseActivity {

	/**
	 * Uses the subclass name, so log lines show which activity is acting.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	/** Is set when we're bound to the service. */
	private boolean mIsConnected;

	/** Set by calling {@link #triggerConnectionState(boolean)}. */
	private boolean mConnectionIsRequired;

	/**
	 * Forwards every matching broadcast to the subclass.
	 */
	private BroadcastReceiver mBackupServiceBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			onReceivedBackupIntent(context, intent);
		}
	};

	/**
	 * Built together with the activity and always targets BackupRestoreService.
	 */
	private final BackupServiceConnection mBackupServiceConnection = new BackupServiceConnection(this,
			BackupRestoreService.class);

	public <T extends AbstractBackupRestoreService> BackupListenerActivity() {
	}

	public void exitActivity(int resultCode, Intent intent) {
		setResult(resultCode, intent);
		finish();
	}

	/**
	 * @return the {@link IBackupRestoreService} or null.
	 */
	public IBackupRestoreService getService() {
		// Returns null while unbound, for example between onPause and the next connection.
		if (!mBackupServiceConnection.isBound()) {
			return null;
		} else {
			return mBackupServiceConnection.getService();
		}
	}

	/**
	 * Runs on the UI thread after the service connects, provided the connection flag is still set.
	 */
	public abstract void onBoundService();

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(LOG_TAG, "onResume()");
		triggerConnectionState(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(LOG_TAG, "onPause()");
		triggerConnectionState(false);
	}

	/*
	 * Connects or disconnects the service needed by this Activity. Will be called in onResume() and onPause() to make
	 * sure this activity always has a connection to the service while it is visible.
	 */
	private final void triggerConnectionState(boolean connect) {
		synchronized (this) {
			Log.d(LOG_TAG, "Trigger connection state [curr:" + mConnectionIsRequired + "/request:" + connect + "/connected:"
					+ mIsConnected + "]");
			try {
				// Records the latest request, used only in log output here.
				mConnectionIsRequired = connect;

				if (connect) {
					// Returning early avoids binding twice and registering the receiver twice.
					if (mBackupServiceConnection.isBound()) {
						Log.v(LOG_TAG, "Trying to connect to service while already bound.");
						return;
					}

					BackupServiceConnection.OnBindServiceListener bindServiceListener = new BackupServiceConnection.OnBindServiceListener() {

						public void onServiceDisconnected() {
							synchronized (this) {
								Log.v(LOG_TAG, "onServiceDisonnected()[curr:" + mConnectionIsRequired + "/connected:"
										+ mIsConnected + "]");
								mIsConnected = false;
							}
						}

						public void onServiceConnected() {
							// A callback arriving after the binding was dropped is ignored.
							if (mBackupServiceConnection.isBound()) {
								synchronized (this) {

									Log.v(LOG_TAG, "onServiceConnected()[curr:" + mConnectionIsRequired + "/connected:"
											+ mIsConnected + "]");
									mIsConnected = true;
								}

								// mIsConnected is checked again when the posted runnable runs, so
								// a disconnect in between skips onBoundService.
								Runnable uiThread = new Runnable() {

									public void run() {
										synchronized (this) {
											if (mIsConnected) {
												Log.v(LOG_TAG, "onServiceConnected() [in UI thread - curr:" + mConnectionIsRequired
														+ "/connected:" + mIsConnected + "]");
												onBoundService();
											}
										}
									}
								};

								runOnUiThread(uiThread);
							}
						}
					};

					mBackupServiceConnection.bindAndStartService(this, bindServiceListener);

					// A failed bind cancels the activity, since subclasses depend on the service.
					if (!mBackupServiceConnection.isBound()) {
						Log.e(LOG_TAG, "Could not bind the service. " + mBackupServiceConnection.getContext().getPackageName()
								+ "/" + mBackupServiceConnection.getServiceClass().getName());
						setResult(RESULT_CANCELED);
						finish();
						return;
					}

					// Only the four backup actions carrying this app's package name as category
					// reach the receiver.
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("com.obtazo.android.backup.PROGRESS");
					intentFilter.addAction("com.obtazo.android.backup.FAILED");
					intentFilter.addAction("com.obtazo.android.backup.STARTED");
					intentFilter.addAction("com.obtazo.android.backup.SUCCEDED");
					intentFilter.addCategory(getApplicationContext().getPackageName());

					registerReceiver(mBackupServiceBroadcastReceiver, intentFilter);

				} else { // disconnect
					// Unregistering happens only when bound, matching registration, which happens
					// only after a successful bind.
					if (mBackupServiceConnection.isBound()) {
						if (!mIsConnected) {
							Log.w(LOG_TAG, "Trying to disconnect from service while not connected");
						}

						unregisterReceiver(mBackupServiceBroadcastReceiver);

						try {
							mBackupServiceConnection.unbindService();
						} catch (RemoteException e) {
							Log.e(LOG_TAG, "Failed to unbind Backup/Restore service in onPause()", e);
						}
						// Cleared here so a pending onBoundService runnable sees the disconnect.
						mIsConnected = false;

					} else {
						if (mIsConnected) {
							Log.w(LOG_TAG, "Trying to disconnect from service while connected but not bound.");
						}
						Log.v(LOG_TAG, "Trying to disconnect from service while not bound.");
					}
				}
			} catch (Exception e) {
				// Every failure is logged and swallowed, so onResume and onPause do not throw from
				// here.
				Log.e(LOG_TAG, "Failed to trigger connection state [" + connect + "]", e);
			}
		}
	}

	/**
	 * Receives each backup broadcast registered in triggerConnectionState.
	 */
	public abstract void onReceivedBackupIntent(Context context, Intent intent);
}
