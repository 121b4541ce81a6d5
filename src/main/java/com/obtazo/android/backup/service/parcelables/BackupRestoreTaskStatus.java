/*
 * Describes the state of one backup or restore request for passing across a Parcel: a status code,
 * an action code and its ID, progress, handler lists, a result message, a file name and a title.
 * Helper turns the status and action codes into string resource IDs for display, falling back to
 * an unknown string for codes it does not list. writeToParcel and the private Parcel constructor
 * must keep the same order. Each of the two handler arrays goes through the length-prefixed
 * writeHandlers and readHandlers pair.
 */
package com.obtazo.android.backup.service.parcelables;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtazo.android.backup.R;
import com.obtazo.android.backup.service.BackupRestoreTask;
import com.obtazo.android.backup.task.BackupRestoreStatus;

public class BackupRestoreTaskStatus  implements Parcelable{
	
	public static final int STATUS_INACTIVE = 1;
	public static final int STATUS_TRIGGERED = 2;
	public static final int STATUS_ACTIVE = 3;
	public static final int STATUS_SUCCESS = 4;
	public static final int STATUS_FAILED = 5;
	
	/**
	 * New instances start inactive, with action and action ID set to -1. No Helper case matches
	 * -1, so the action shows as unknown.
	 */
	public int mStatus = STATUS_INACTIVE;
	
	public  int mAction = -1;
	
	public long mActionID = -1;
	
	public BackupRestoreStatus mBackupRestoreStatus;
	
	public String[] mResultHandlers;
	
	public String[] mSelectedHandlers;
	
	public String mResultMessage;
	
	public String mFileName;
	
	public String mTitle; 
	
	
	public static class Helper	{
		
		public static int getStatusResID(BackupRestoreTaskStatus status){
			switch(status.mStatus){
			case STATUS_ACTIVE:
				return R.string.libbackup_status_active;
			case STATUS_INACTIVE:
				return R.string.libbackup_status_inactive;
			case STATUS_SUCCESS:
				return R.string.libbackup_status_success;
			case STATUS_FAILED:
				return R.string.libbackup_status_failed;
			case STATUS_TRIGGERED:
				return R.string.libbackup_status_triggered;
			default:
				return R.string.libbackup_status_unknown;	
			}
		}

		public static int getActionResID(BackupRestoreTaskStatus status) {
			
			// action codes: 0 cancel, 1 backup, 2 restore, 3 remove
			switch(status.mAction)
			{
			case BackupRestoreTask.ACTION_ID_BACKUP:
			return R.string.libbackup_action_backup;
			
			case BackupRestoreTask.ACTION_ID_CANCEL:
				return R.string.libbackup_action_cancel;
				
			case BackupRestoreTask.ACTION_ID_REMOVE:
				return R.string.libbackup_action_remove;
		
			case BackupRestoreTask.ACTION_ID_RESTORE:
				return R.string.libbackup_action_restore;
		
			default:
				return R.string.libbackup_action_unknown;
				
			}
				
		}
		
	}
	
	public BackupRestoreTaskStatus(){
		
	}
	
	public BackupRestoreTaskStatus(int status, int action, long actionID){
		mStatus = status;
		mAction = action;
		mActionID = actionID;
	}
	
	/**
	 * Shallow copy: the handler arrays and mBackupRestoreStatus are shared with o, so changing
	 * their contents affects both objects.
	 */
	public BackupRestoreTaskStatus(BackupRestoreTaskStatus o){
		mStatus = o.mStatus;
		mAction = o.mAction;
		mActionID = o.mActionID;
		mBackupRestoreStatus  = o.mBackupRestoreStatus;
		mResultHandlers = o.mResultHandlers;
		mSelectedHandlers = o.mSelectedHandlers;
		mResultMessage = o.mResultMessage;
		mFileName = o.mFileName;
		mTitle = o.mTitle;	
	}
	
	
	private BackupRestoreTaskStatus(Parcel source){
		mStatus = source.readInt();
		mAction = source.readInt();
		mActionID = source.readLong();
		// The concrete class of the progress object is looked up through this class's loader.
		mBackupRestoreStatus = source.readParcelable(getClass().getClassLoader()); 
		mResultHandlers = readHandlers(source);
		mSelectedHandlers = readHandlers(source);
		mResultMessage = source.readString();
		mFileName = source.readString();
		mTitle = source.readString();
		
	}
	private String[] readHandlers(Parcel source) {
		String[] handlers = null;
		// A zero size means the writer had a null or empty array, and both come back as null.
		int size = source.readInt();
		if (size != 0) {
			handlers = new String[size];
			// The array is pre-sized from the prefix, and readStringArray fills it only if that
			// size matches the length writeStringArray recorded.
			source.readStringArray(handlers);
		}
		return handlers;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mStatus);
		dest.writeInt(mAction);
		dest.writeLong(mActionID);
		// Nested parcelable, written with its class name so the reader can rebuild it; it may be
		// null.
		dest.writeParcelable(mBackupRestoreStatus, 0);
		writeHandlers(dest, flags, mResultHandlers);
		writeHandlers(dest, flags, mSelectedHandlers);
		dest.writeString(mResultMessage);
		dest.writeString(mFileName);
		dest.writeString(mTitle);
		
	}
	private void writeHandlers(Parcel dest, int flags, String[] handlers) {
		if (handlers != null && handlers.length != 0){
			dest.writeInt(handlers.length);
			dest.writeStringArray(handlers);
		}else
		{
			dest.writeInt(0);
		}
	}
	
	public static final Creator<BackupRestoreTaskStatus> CREATOR = new Creator<BackupRestoreTaskStatus>() {

		@Override
		public BackupRestoreTaskStatus[] newArray(int size) {
			return new BackupRestoreTaskStatus[size];
		}

		@Override
		public BackupRestoreTaskStatus createFromParcel(Parcel source) {
			 return new BackupRestoreTaskStatus(source);
		}};
	
}
