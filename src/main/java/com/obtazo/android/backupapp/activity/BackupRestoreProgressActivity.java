/*
 * Shows a horizontal progress dialog while a bound backup or restore service runs a task, and
 * closes the screen when the service reports the end. Once the service is bound, onBoundService
 * reads its status and activateProgressDialog picks a dialog ID from the task's action and shows
 * it. Broadcast intents arriving in onReceivedBackupIntent then re-show and update that dialog
 * through handleProgressEvent. The last main progress value is kept in mSavedBackupProgress,
 * stored in the instance state, and used by onPrepareDialog to seed the bar each time the dialog
 * is shown; the dialog's cancel button asks the service to cancel.
 */
package com.obtazo.android.backupapp.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.obtazo.android.backup.service.BackupRestoreTask;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;
import com.obtazo.android.backup.task.AsyncTaskBackupRestore;
import com.obtazo.android.backupapp.R;

import java.util.HashSet;

public class BackupRestoreProgressActivity extends BackupListenerActivity {

	/**
	 * Managed dialog IDs passed to showDialog; each one also selects the heading text that
	 * buildMessage puts before the status text.
	 */
	public static final int ID_DIALOG_BACKUP      = 10;
	public static final int ID_DIALOG_RESTORE     = 11;
	public static final int ID_DIALOG_VERIFY      = 12;

	private static final String SAVED_BACKUP_PROGRESS = "BACKUP_PROGRESS";

	private static final String LOG_TAG = BackupRestoreProgressActivity.class.getSimpleName();

	private TaskProgressDialog mProgressDialog;
	/**
	 * A value of -1 means no dialog should be shown; onBoundService sets it to -1 before asking
	 * the service for its status.
	 */
	private int                mProgressDialogID;

	private Extras mExtras;
	private HashSet<String> mSelectedHandlers;
	private String mAction;

	/**
	 * Last main progress value seen; 0 means nothing reported yet, or that exitActivity has reset
	 * it.
	 */
	private int mSavedBackupProgress = 0;

	//the extras that can be passed to this activity via the intent
	private class Extras {
		/**
		 * Filled once in onCreate from the launching intent; a field is null when its extra is
		 * absent.
		 */
		private String title;
		private String filename;
		private String[] handlers;

		Extras (Intent intent) {
			title    = intent.getStringExtra("com.obtazo.android.backup.intent.extra.TITLE");
			filename = intent.getStringExtra("com.obtazo.android.backup.intent.extra.FILENAME");
			handlers = intent.getStringArrayExtra("com.obtazo.android.backup.intent.extra.HANDLERS");
		}
	}

	@Override
	public void onReceivedBackupIntent(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}

		Log.v(LOG_TAG, "received: " + action);

		Parcelable[] parcels = intent.getParcelableArrayExtra("com.obtazo.android.backup.EXTRA_STATUS");
		// Only the first parcel is used; status is null when the extra is missing or the array is
		// empty.
		BackupRestoreTaskStatus status = (parcels == null || parcels.length == 0) ? null : (BackupRestoreTaskStatus)parcels[0];

		// Update UI using the intent's contents.
		if (action.equals("com.obtazo.android.backup.PROGRESS")) {
			if (status == null) {
				Log.w(LOG_TAG, "Failed to update status.");
				exitActivity(RESULT_CANCELED, null);
				return;
			}

			try {
				// showDialog on an ID that already has a dialog reuses it and calls
				// onPrepareDialog, which resets the bar to the saved progress; handleProgressEvent
				// must run afterwards so the new values win.
				activateProgressDialog(status);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.w(LOG_TAG, "Failed to update status.");
				exitActivity(RESULT_CANCELED, null);
			}
			handleProgressEvent(status);

		} else if (action.equals("com.obtazo.android.backup.STARTED")) {
			if (status == null) {
				Log.w(LOG_TAG, "Failed to update status.");
				exitActivity(RESULT_CANCELED, null);
			}

			try {
				activateProgressDialog(status);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.w(LOG_TAG, "Failed to update status.");
				exitActivity(RESULT_CANCELED, null);
			}

		} else if (action.equals("com.obtazo.android.backup.FAILED")) {
			// Both end states just close the screen without setting a result.
			finish();

		} else if (action.equals("com.obtazo.android.backup.SUCCEDED")) {
			finish();

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		mAction = this.getIntent().getAction();
		mExtras = new Extras(intent);

		// a running task may be handed over
		// in case a screen rotation started a new activity
		Object retainedInstance = getLastNonConfigurationInstance();
		// When a previous instance handed over a task, the saved progress in the bundle is not
		// read here.
		if (retainedInstance instanceof AsyncTaskBackupRestore) {
			Log.d(LOG_TAG, "Reclaiming previous background task.");

		} else {
			if (savedInstanceState != null) {
				// getInt gives 0 when the key is absent.
				mSavedBackupProgress = savedInstanceState.getInt(SAVED_BACKUP_PROGRESS);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the progress bar
		outState.putInt(SAVED_BACKUP_PROGRESS, mSavedBackupProgress);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		//restore progressbar
		if ( savedInstanceState != null) {
			// This runs after onCreate, so it overwrites the value onCreate read from the same
			// bundle.
			mSavedBackupProgress = savedInstanceState.getInt(SAVED_BACKUP_PROGRESS);
		} else {
			mSavedBackupProgress = 0;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case ID_DIALOG_BACKUP:
			case ID_DIALOG_RESTORE:
			case ID_DIALOG_VERIFY:
				// The activity caches the returned dialog per ID, so this runs once per ID and
				// later shows go only through onPrepareDialog.
				return new TaskProgressDialog(id);
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case ID_DIALOG_BACKUP:
		case ID_DIALOG_RESTORE:
		case ID_DIALOG_VERIFY:
			mProgressDialog = (TaskProgressDialog)dialog;
			// Max is fixed at 100 here; the next progress event replaces it with the reported max.
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(mSavedBackupProgress);
			mProgressDialog.setIndeterminate(false);
			break;
		}

		super.onPrepareDialog(id, dialog);
	}


	@Override
	public void onBoundService() {

		// Null entries are dropped and duplicate handler names collapse into one set entry.
		if (mExtras.handlers != null) {
			mSelectedHandlers = new HashSet<String>();
			for (String s : mExtras.handlers) {
				if (s != null) mSelectedHandlers.add(s);
			}
		}

		// use a default title
		if (mExtras.title == null) {
			mExtras.title = getResources().getString(R.string.default_backup_title);
		}

		// getService gives null when no service is available, which leads to the exit at the end.
		IBackupRestoreService service = getService();  // <== grab a reference to the bound service
		if (service != null) {
			// Cleared so that activateProgressDialog shows nothing unless the service reports an
			// active status.
			mProgressDialogID = -1;

			try {
				Log.v(LOG_TAG, "bound activity to service (" + (service.isActivated() ? "activated":"inactive") + "  progress: " + mSavedBackupProgress);

				if (!service.isActivated()) {
					finish();
				}

				// The returned status decides whether any dialog is shown; null is treated as
				// inactive.
				activateProgressDialog(service.getStatus());
				return;
			} catch (RemoteException e) {
				Log.w(LOG_TAG, "Service status not available.");
				exitActivity(RESULT_CANCELED, null);
			}
		} else {
			Log.w(LOG_TAG, "Missing service for action.");
		}
		// Reached only when there is no service or a remote call failed.
		exitActivity(RESULT_CANCELED, null);
	}

	private void activateProgressDialog(final BackupRestoreTaskStatus status) throws RemoteException {

		// Defaults used for a null status, which therefore counts as inactive and picks no new
		// dialog.
		int serviceStatus = BackupRestoreTaskStatus.STATUS_INACTIVE;
		int serviceAction = BackupRestoreTask.ACTION_ID_BACKUP;
		if(status != null) {
			serviceStatus = status.mStatus;
			serviceAction = status.mAction;
		}

		Log.v(LOG_TAG, "service status: " + serviceStatus);

		// An action other than backup or restore falls back to the backup dialog. For an inactive
		// status the ID keeps its earlier value, so a dialog shown before is shown again.
		if (serviceStatus == BackupRestoreTaskStatus.STATUS_ACTIVE) {
			this.mProgressDialogID = -1;

			switch (serviceAction) {
			case BackupRestoreTask.ACTION_ID_BACKUP:
				this.mProgressDialogID = ID_DIALOG_BACKUP;
				break;
			case BackupRestoreTask.ACTION_ID_RESTORE:
				this.mProgressDialogID = ID_DIALOG_RESTORE;
				break;
			default:
				this.mProgressDialogID = ID_DIALOG_BACKUP;
			}
		}

		if (mProgressDialogID != -1) {
			showDialog(mProgressDialogID);
		}

		return;
	}

	/**
	 * Listen to backup progress events and update UI as needed.
	 */
	protected void handleProgressEvent(final BackupRestoreTaskStatus status) {
		// mProgressDialog is set only in onPrepareDialog, so events that arrive before any dialog
		// has been shown are dropped.
		if (mProgressDialog == null) {
			return;
		}

		final String message =
			mProgressDialog.buildMessage(status.mBackupRestoreStatus.message);

		mProgressDialog.setMessage(message);
		mProgressDialog.setMax(status.mBackupRestoreStatus.progress.max);
		mProgressDialog.setProgress(status.mBackupRestoreStatus.progress.main);

		mSavedBackupProgress = status.mBackupRestoreStatus.progress.main;
		// A reported main value of 0 is stored as 1, so after any event the saved value differs
		// from the 0 left by exitActivity or an empty bundle.
		if (mSavedBackupProgress == 0) mSavedBackupProgress = 1;
	}

	/**
	 * Respond to user cancel button tap.
	 */
	private void handleCancelPressed() {
		IBackupRestoreService service = getService();
		if (service != null) {
			try {
				// A failed remote cancel closes the screen with a cancelled result.
				service.cancelBackupRestore();
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.w(LOG_TAG, "Failed to start backup.");
				exitActivity(RESULT_CANCELED, null);
			}
		}
	}

	/**
	 * Close application screen and return to parent activity.
	 * @param code The resolution code for this activity.
	 * @param intent The intent returned to activities that triggered this.
	 */
	@Override
	public void exitActivity(int code, Intent intent) {
		// Cleared so that a later dialog does not start from this task's progress.
		mSavedBackupProgress = 0;
		super.exitActivity(code, intent);
	}

	// Helper class implementations
	class TaskProgressDialog extends ProgressDialog {

		private static final String STATE_PROGRESS_MESSAGE =
			"com.obtazo.android.backup.state.PROGRESS_MESSAGE";

		private String mMessage;
		private int mDialogId;

		public TaskProgressDialog(int dialogId) {
			super(BackupRestoreProgressActivity.this);

			// Must be set before buildMessage is called below, since it chooses the heading text.
			this.mDialogId = dialogId;

			final String title =
				BackupRestoreProgressActivity.this.getResources().getString(R.string.txt_please_wait);
			final String message =
				buildMessage(BackupRestoreProgressActivity.this.getResources().getString(R.string.txt_preparing_status));

			// setup the dialog
			this.setTitle(title);
			this.setMessage(message);
			// Back and outside taps do not dismiss it; only the cancel button acts.
			this.setCancelable(false);
			// Stays indeterminate until onPrepareDialog switches it to a determinate 0–100 bar.
			this.setIndeterminate(true);
			this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			// cancel button?

			boolean addCancelButton = false;
			// The constructor is called only from onCreateDialog with these three IDs, so the
			// cancel button is always added.
			switch (dialogId) {
			case ID_DIALOG_BACKUP:
			case ID_DIALOG_RESTORE:
			case ID_DIALOG_VERIFY:
				addCancelButton = true;
				break;
			}

			if (addCancelButton) {
				this.setButton(
				       DialogInterface.BUTTON_NEGATIVE,
				       getContext().getResources().getString(android.R.string.cancel),
				       new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int whichButton) {
							handleCancelPressed();
						}
				});
			}
		}

		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			if (savedInstanceState != null) {
				this.setMessage(savedInstanceState.getString(STATE_PROGRESS_MESSAGE));
			}
		}

		@Override
		public Bundle onSaveInstanceState() {
			Bundle bundle = super.onSaveInstanceState();
			// Stores the latest text so a recreated dialog shows it again in
			// onRestoreInstanceState.
			bundle.putString(STATE_PROGRESS_MESSAGE, mMessage);
			return bundle;
		}

		@Override
		public void setMessage(CharSequence message) {
			super.setMessage(message);
			// Keeps mMessage in step with the shown text, including the call made by the
			// constructor.
			mMessage = message.toString();
		}

		/** Construct a message for display from dynamic text. */
		private String buildMessage(final CharSequence msg) {
			// For the backup dialog and msg "x" this gives the creating-backup text, a blank line,
			// then "x"; a null msg gives the heading alone, and an unknown ID gives only the
			// status text.
			StringBuffer sb = new StringBuffer();
			switch (mDialogId) {
			case ID_DIALOG_BACKUP:
				sb.append(BackupRestoreProgressActivity.this.getResources().getString(R.string.txt_creating_backup));
				break;

			case ID_DIALOG_RESTORE:
				sb.append(BackupRestoreProgressActivity.this.getResources().getString(R.string.txt_restoring_backup));
				break;

			case ID_DIALOG_VERIFY:
				sb.append(BackupRestoreProgressActivity.this.getResources().getString(R.string.txt_verifying_backup));
				break;
			}
			if (msg != null) {
				sb.append("\n\n");
				sb.append(msg);
			}

			return sb.toString();
		}

	}
}
