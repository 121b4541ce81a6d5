/*
 * Lets the user pick applications from a backup file to restore. The launching intent supplies the
 * action and an optional file name, and the activity binds a BackupServiceConnection. Once bound,
 * it asks the service for that file's app entries and shows them in a RestoreAppsDialog. Binding
 * is tried in onCreate and again on each onResume, and the connection is unbound in onPause. The
 * fetched entries survive recreation through the saved instance state. Cancelling the dialog ends
 * the activity with RESULT_OK, while a failed bind, a failed fetch or an unhandled action ends it
 * with RESULT_CANCELED.
 */
package com.obtazo.android.backupapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.obtazo.android.backup.handler.HandlerList;
import com.obtazo.android.backup.service.BackupServiceConnection;
import com.obtazo.android.backup.service.parcelables.BackupAppInfo;
import com.obtazo.android.backupapp.BackupRestoreService;
import com.obtazo.android.backupapp.activity.defines.BackupDefines;
import com.obtazo.android.backupapp.activity.dialog.RestoreAppsDialog;
import com.obtazo.android.common.ui.BaseActivity;

import java.util.HashSet;

public class RestoreAppsActivity extends BaseActivity {
	public static final int ID_DIALOG_RESTORE_APPS = 4;
	/**
	 * Key for the app entries in the saved state bundle; it is built from the runtime class name,
	 * so a subclass gets its own key.
	 */
	public final String STATE_APP_INFOS = this.getClass().getName() + ".STATE_APP_INFOS";
	
	private BackupServiceConnection	mBackupServiceConnection = null;
	private String mAction;
	private String mFilename;
	private BackupAppInfo[] mAppInfos;
	private HashSet<String> mSelectedHandlers;

	private static final String LOG_TAG = RestoreAppsActivity.class.getSimpleName();
	
	/**
	 * Starts this activity for a result with the one action that onBoundService accepts; the file
	 * name extra is only added when non-null, and onCreate then reads null for it.
	 */
	public static <A extends Activity> void startActivity(Activity activity, int requestCode, String filename) {
		Intent intent = new Intent("com.obtazo.android.backup.action.PICK_RESTORE_APPS", null, activity, RestoreAppsActivity.class);
		if (filename != null) {
			intent.putExtra(BackupDefines.EXTRAS_FILENAME, filename);
		}
		activity.startActivityForResult(intent,requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The connection must exist before startAndConnectService runs, since that method
		// dereferences it straight away.
		mBackupServiceConnection = new BackupServiceConnection(this, BackupRestoreService.class);
		HandlerList.getBackupHandlers(this.getApplicationContext());
		Intent intent = getIntent();
		mAction = this.getIntent().getAction();
		mFilename = intent.getStringExtra(BackupDefines.EXTRAS_FILENAME);
		// Handler names from the caller are copied into a set; when the extra is absent the set
		// stays null.
		String[] handlers = intent.getStringArrayExtra(BackupDefines.EXTRAS_HANDLERS);
		if (handlers != null) {
			mSelectedHandlers = new HashSet<String>();
			for(String handler : handlers) {
				mSelectedHandlers.add(handler);
			}
		}
		// onResume calls this again right after, but startAndConnectService skips binding whenever
		// the connection already reports bound.
		startAndConnectService();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			try {
				// The cast throws if the restored array is a plain Parcelable[] rather than a
				// BackupAppInfo[]; the catch then logs the actual array class name, or NULL, and
				// leaves mAppInfos unchanged.
				mAppInfos = (BackupAppInfo[]) savedInstanceState.getParcelableArray(STATE_APP_INFOS);
			} catch (Exception e) {
				e.printStackTrace();
				Parcelable[] parcelableArray = savedInstanceState.getParcelableArray(STATE_APP_INFOS);
				Class<? extends Parcelable[]> parcelableArrayClass = parcelableArray != null ? parcelableArray.getClass() : null;
				String parcelableClassName = parcelableArrayClass != null ? parcelableArrayClass.getName() : "NULL";
				Log.e(LOG_TAG, "Failed to assign parcelable " + STATE_APP_INFOS +  ": " + parcelableClassName);			
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null array is stored as null, and onRestoreInstanceState hands back whatever was
		// stored here.
		outState.putParcelableArray(STATE_APP_INFOS, mAppInfos);
	}

	/**
	 * Reached from the bind listener once the connection reports bound; it fetches the entries for
	 * mFilename from the service and posts showDialog through runOnUiThread, so the dialog is
	 * created on the UI thread whichever thread runs the callback.
	 */
	protected void onBoundService() {
		if (mBackupServiceConnection == null) {
			Log.e(this.getClass().getSimpleName(), "Service not connected.");
			RestoreAppsActivity.this.setResult(Activity.RESULT_CANCELED);
			RestoreAppsActivity.this.finish();
		}
		// Any action other than the pick-restore-apps string cancels the activity without
		// contacting the service.
		if (mAction.equals("com.obtazo.android.backup.action.PICK_RESTORE_APPS")) {
			try {
				// A RemoteException here ends the activity with RESULT_CANCELED before any dialog
				// is shown.
				mAppInfos = mBackupServiceConnection.getService().getApplicationInfos(mFilename);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialog(ID_DIALOG_RESTORE_APPS);
					}
				});
			}  catch (RemoteException e) {
				e.printStackTrace();
				Log.e(this.getClass().getSimpleName(), "Action failed.");
				RestoreAppsActivity.this.setResult(Activity.RESULT_CANCELED);
				RestoreAppsActivity.this.finish();
			}
		} else {
			Log.e(this.getClass().getSimpleName(), "Action not supported.");
			RestoreAppsActivity.this.setResult(Activity.RESULT_CANCELED);
			RestoreAppsActivity.this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startAndConnectService();
	}

	private void startAndConnectService() {
		if (mBackupServiceConnection == null) {
			Log.e(this.getClass().getSimpleName(), "Service not connected.");
			RestoreAppsActivity.this.setResult(Activity.RESULT_CANCELED);
			RestoreAppsActivity.this.finish();
		}
		if (!mBackupServiceConnection.isBound()) {
			BackupServiceConnection.OnBindServiceListener onBindServiceListener = new BackupServiceConnection.OnBindServiceListener() {
				@Override
				public void onServiceConnected() {
					if (mBackupServiceConnection.isBound()) {
						onBoundService();
					}
				}
				@Override
				public void onServiceDisconnected() {
				}
			};
			mBackupServiceConnection.bindAndStartService(this, onBindServiceListener);
			// If the connection still reports unbound right after bindAndStartService returns, the
			// activity logs the package and service class and finishes with RESULT_CANCELED;
			// otherwise the listener drives onBoundService.
			if (!mBackupServiceConnection.isBound()) {
				Log.e(this.getClass().getSimpleName(), 
					"Could not bind the service. " + 
					mBackupServiceConnection.getContext().getPackageName() + 
					"/" + mBackupServiceConnection.getServiceClass().getName());
				RestoreAppsActivity.this.setResult(Activity.RESULT_CANCELED);
				RestoreAppsActivity.this.finish();
			}
		}
	}
	
	@Override
	protected void onPause() {
		try {
			// onResume binds again whenever the connection reports unbound, which leads back
			// through onBoundService to a fresh fetch and showDialog.
			mBackupServiceConnection.unbindService();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ID_DIALOG_RESTORE_APPS:
			// Activity.showDialog reuses a dialog once created for this id, so the dialog keeps
			// the mAppInfos array it received on first creation.
			dialog = new RestoreAppsDialog(this, mFilename, mAppInfos);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The dialog's Done button calls cancel, so closing the list normally reports
					// RESULT_OK to the caller.
					RestoreAppsActivity.this.setResult(Activity.RESULT_OK);
					RestoreAppsActivity.this.finish();
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
}
