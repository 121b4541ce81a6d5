/*
 * Drives a single backup or restore run on the bound service and turns its broadcasts into an
 * activity result. onBoundService reads the launching intent's action and extras, then either
 * resumes tracking a run already in progress or calls startBackup/startRestore. Status broadcasts
 * arrive in onReceivedBackupIntent, which opens the progress screen on STARTED and exits on FAILED
 * or SUCCEDED. The SaveData instance carries the action id and action name across instance-state
 * saves, so a recreated activity can recognise its own run. A successful restore that included the
 * applications handler first opens RestoreAppsActivity and exits once that returns.
 */
package com.obtazo.android.backupapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;
import com.obtazo.android.backupapp.R;

/**
 * Activity to control the backup or restore process. Also keeps track of the
 * chosen handlers.
 */
public class BackupRestoreControlActivity extends BackupListenerActivity {

	private static final String LOG_TAG = BackupRestoreControlActivity.class.getSimpleName();

	/**
	 * Request code for RestoreAppsActivity; onActivityResult matches on it to finish this activity
	 * once that screen returns.
	 */
	private static final int ID_RESULT_RESTORE_APPS = 1;

	/**
	 * Bundle key used by both onCreate and onRestoreInstanceState to read back the SaveData
	 * written in onSaveInstanceState.
	 */
	private static final String SAVED_BACKUP_DATA = "BACKUP_SAVE";

	private Extras mExtras;

	/** temporary data. Used as local cache for service data */
	private static class SaveData implements Parcelable {
		/** id of my action */
		private long mMyActionID = -1;

		/** status of my action */
		private int mMyStatus = -1;

		/** name of my action */
		private String mMyAction = null;

		/**
		 * Copied from the HANDLERS extra in onBoundService; null means no selection was given,
		 * which isApplicationHandlerSelected treats as every handler.
		 */
		private String[] mSelectedHandlers;

		SaveData() {

		}

		/**
		 * Fields must be read in the same order writeToParcel writes them (int, String, long), or
		 * the values are read back shifted.
		 */
		private SaveData(Parcel in) {
			mMyStatus = in.readInt();
			mMyAction = in.readString();
			mMyActionID = in.readLong();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mMyStatus);
			dest.writeString(mMyAction);
			dest.writeLong(mMyActionID);

		}

		public static final Parcelable.Creator<SaveData> CREATOR = new Parcelable.Creator<SaveData>() {
			@Override
			public SaveData createFromParcel(Parcel in) {
				return new SaveData(in);
			}

			@Override
			public SaveData[] newArray(int size) {
				return new SaveData[size];
			}
		};

	}

	private SaveData mSaveData;

	private String mAction;

	/**
	 * Missing extras leave the fields null; onBoundService later replaces a null title with the
	 * default resource string.
	 */
	private class Extras {
		private String title;

		private String filename;

		private String[] handlers;

		/**
		 * Keys must match the ones BackupActionIntent writes.
		 */
		Extras(Intent intent) {
			title = intent.getStringExtra("com.obtazo.android.backup.intent.extra.TITLE");
			filename = intent.getStringExtra("com.obtazo.android.backup.intent.extra.FILENAME");
			handlers = intent.getStringArrayExtra("com.obtazo.android.backup.intent.extra.HANDLERS");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent thisIntent = getIntent();
		mAction = getIntent().getAction();

		mExtras = new Extras(thisIntent);

		mSaveData = new SaveData();
		// A restored bundle replaces the fresh SaveData, keeping the action id of a run begun
		// before recreation.
		if (savedInstanceState != null) {
			mSaveData = savedInstanceState.getParcelable(SAVED_BACKUP_DATA);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(SAVED_BACKUP_DATA, mSaveData);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so the SaveData from onCreate is replaced again, either by the
		// bundled copy or by a fresh one.
		if (savedInstanceState != null) {
			mSaveData = savedInstanceState.getParcelable(SAVED_BACKUP_DATA);
		} else {
			mSaveData = new SaveData();
		}
	}

	@Override
	public void onReceivedBackupIntent(Context context, Intent intent) {
		final String action = intent.getAction();

		if (action == null) {
			return;
		}

		Log.v(LOG_TAG, "received: " + action);

		// Only the first element of the status array is used; an absent or empty array leaves
		// status null, which fails a STARTED broadcast.
		final Parcelable[] tmpStatus = intent.getParcelableArrayExtra("com.obtazo.android.backup.EXTRA_STATUS");
		final BackupRestoreTaskStatus status =
				tmpStatus != null && tmpStatus.length != 0
						? (BackupRestoreTaskStatus) tmpStatus[0]
						: null;
		if (action.equals("com.obtazo.android.backup.STARTED")) {
			// If the action is started, then I have delivered the intent to everyone, now I can launch my
			// progress activity
			if (status == null || status.mActionID == -1) {
				// A STARTED broadcast without a valid action id (-1) is treated as a failure of
				// our own action.
				onActionFailed(mSaveData.mMyAction, getResources().getString(R.string.toast_failed_default));
				return;
			}

			// somebody else called BACKUP/RESTORE, let's finish this and let another activity handle this
			if (mSaveData.mMyActionID != -1 && mSaveData.mMyActionID != 0) {
				// Ids -1 (none yet) and 0 (restore requested, id unknown) accept any id; otherwise
				// a mismatch, e.g. ours 7 and broadcast 9, means another client's run, so this
				// activity cancels.
				if (status.mActionID != mSaveData.mMyActionID) {
					onActionCancelled(null);
					return;
				}
			}

			// set the backup id in every case, maybe it was not properly set before (starting from a saved
			// instance for example)
			mSaveData.mMyActionID = status.mActionID;

			// The progress screen is opened only after the service has confirmed the start, not
			// when the request is sent.
			startActivity(new Intent(Intent.ACTION_VIEW, null, this, BackupRestoreProgressActivity.class));

		} else if (action.equals("com.obtazo.android.backup.FAILED")) {
			onActionFailed(mSaveData.mMyAction, getResources().getString(R.string.toast_failed_default));

		} else if (action.equals("com.obtazo.android.backup.SUCCEDED")) {
			onActionSucceded(mSaveData.mMyAction);

		}

	}

	@Override
	public void onBoundService() {
		// just save them...
		if (mExtras.handlers != null) {
			// Element-by-element copy into SaveData, so later edits to mExtras.handlers do not
			// change the saved selection.
			mSaveData.mSelectedHandlers = new String[mExtras.handlers.length];
			for (int i = 0; i < mExtras.handlers.length; i++)
				mSaveData.mSelectedHandlers[i] = mExtras.handlers[i];
		}

		// init title (if missing) to default
		if (mExtras.title == null) {
			mExtras.title = getResources().getString(R.string.default_backup_title);
		}

		final IBackupRestoreService service = getService();
		if (service != null) {
			// first check if there is any backup/restore going on...
			try {
				// On the next try, to make sure that the previous process has finished...
				if (service.isActivated() || mSaveData.mMyActionID != -1) {
					// A run is resumed either because the service reports itself active or because
					// this activity already holds an action id from a saved instance.
					BackupRestoreTaskStatus crtStatus = service.getStatus();
					int status;
					// Stays -1 when the service returns no status, which then counts as
					// STATUS_INACTIVE.
					long actionID = -1;
					if (crtStatus != null) {
						status = crtStatus.mStatus;
						actionID = crtStatus.mActionID;
					} else {
						status = BackupRestoreTaskStatus.STATUS_INACTIVE;
					}

					// if this is another action, finish here and let the another activity deal with this
					if (actionID != mSaveData.mMyActionID && mSaveData.mMyActionID != 0) {
						// For example, ours -1 and the service's 5: someone else's run is active,
						// so this activity finishes without a result and leaves it to them.
						finish();
						return;
					}

					Log.v(LOG_TAG, "service status: " + status);
					// Triggered and active runs fall through to the return below and wait for
					// broadcasts; every other status exits through the action callbacks.
					switch (status) {
						case BackupRestoreTaskStatus.STATUS_TRIGGERED:
						case BackupRestoreTaskStatus.STATUS_ACTIVE:
							// wait... smth is happening still
							break;
						case BackupRestoreTaskStatus.STATUS_INACTIVE:
							// inactive
							Log.w(LOG_TAG, "Resuming backup action in inaktive state.");
							onActionCancelled(mSaveData.mMyAction);
							break;
						case BackupRestoreTaskStatus.STATUS_FAILED:
							// failed
							onActionFailed(mSaveData.mMyAction,
									getResources().getString(R.string.toast_failed_default));
							break;
						case BackupRestoreTaskStatus.STATUS_SUCCESS:
							// succeeded
							onActionSucceded(mSaveData.mMyAction);
							break;
						default:
							Log.w(LOG_TAG, "Resuming backup action in unknown state.");
							onActionCancelled(mSaveData.mMyAction);
							break;
					}

					return;
				}
			} catch (RemoteException e2) {
				Log.w(LOG_TAG, "Service status not available.");
				exitActivity(RESULT_CANCELED, null);
				return;
			}

			// equals is called on mAction, so the launching intent must carry an action.
			if (mAction.equals("com.obtazo.android.backup.action.BACKUP")) {
				try {
					mSaveData.mMyAction = "com.obtazo.android.backup.action.BACKUP";
					service.startBackup(mExtras.title, mExtras.filename);
					return;
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.w(LOG_TAG, "Failed to start backup.");
					exitActivity(RESULT_CANCELED, null);
				}
			} else if (mAction.equals("com.obtazo.android.backup.action.RESTORE_DATA")) {
				try {
					mSaveData.mMyAction = "com.obtazo.android.backup.action.RESTORE_DATA";
					service.startRestore(mExtras.filename, mSaveData.mSelectedHandlers);
					// 0 marks a requested restore whose id is not yet known, so the next STARTED
					// broadcast adopts its id instead of being treated as foreign.
					mSaveData.mMyActionID = 0;
					return;
				} catch (RemoteException e) {
					e.printStackTrace();
					Log.w(LOG_TAG, "Failed to start backup.");
					exitActivity(RESULT_CANCELED, null);
				}
			} else {
				Log.w(LOG_TAG, "Action [" + mAction + "] not supported .");
				exitActivity(RESULT_CANCELED, null);
			}
		} else {
			Log.w(LOG_TAG, "Missing service for action.");
		}
		// Reached when no service is bound or a start call threw; successful starts return
		// earlier.
		exitActivity(RESULT_CANCELED, null);
	}

	void onActionCancelled(String action) {
		exitActivity(RESULT_CANCELED, null);
	}

	void onActionSucceded(String action) {
		// Only a restore can lead to the application restore step; a backup exits with RESULT_OK.
		if (TextUtils.equals(mSaveData.mMyAction, "com.obtazo.android.backup.action.RESTORE_DATA")) {
			if (isApplicationHandlerSelected(mSaveData.mSelectedHandlers)) {
				// This activity stays open until RestoreAppsActivity returns; onActivityResult
				// then ends it.
				RestoreAppsActivity.startActivity(this, ID_RESULT_RESTORE_APPS,
						mExtras.filename != null ? mExtras.filename : null);
				return;
			}
		}
		exitActivity(RESULT_OK, null);
	}

	void onActionFailed(String action, String error) {
		exitActivity(RESULT_CANCELED, null);
	}

	/** No handler selection counts as all handlers, including the applications handler. */
	private boolean isApplicationHandlerSelected(String[] selectedHandlers) {
		// For example, {"Contacts"} gives false and {"Applications", "Contacts"} gives true; the
		// match is exact and case-sensitive.
		if (selectedHandlers != null) {
			for (String selectedHandler : selectedHandlers) {
				if (selectedHandler.equals("Applications")) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ID_RESULT_RESTORE_APPS: {
				// Exits with RESULT_CANCELED whatever result code RestoreAppsActivity returned.
				exitActivity(RESULT_CANCELED, null);
				break;
			}
		}
	}

	public static class BackupActionIntent extends Intent {

		/**
		 * Null arguments are left out as extras, so Extras reads them back as null, matching an
		 * explicit absence.
		 */
		BackupActionIntent(Activity source, String action, String filename, String title, String[] handlers) {
			super(action, null, source, BackupRestoreControlActivity.class);
			if (filename != null) {
				super.putExtra("com.obtazo.android.backup.intent.extra.FILENAME", filename);
			}
			if (title != null) {
				super.putExtra("com.obtazo.android.backup.intent.extra.TITLE", title);
			}
			if (handlers != null) {
				super.putExtra("com.obtazo.android.backup.intent.extra.HANDLERS", handlers);
			}
		}
	}
}
