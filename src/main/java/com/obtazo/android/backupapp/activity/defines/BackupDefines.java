package com.obtazo.android.backupapp.activity.defines;

/**
 * Intent action and extra names shared by the backup activities and their callers.
 * RestoreAppsActivity compares against the literal pick-restore-apps string rather than
 * ACTION_PICK_RESTORE_APPS, so both values must stay equal. Extras carry the backup file name (a
 * String) and the handler names (a String array). The error extras report failures from a backup
 * or restore run.
 */
public class BackupDefines {
	/**
	 * Specify that we would like to create a backup. The file name should be
	 * declared by extra {@link #EXTRAS_FILENAME} and the handlers to handle
	 * should be declared by extra {@link #EXTRAS_HANDLERS}.
	 */
	static final public String ACTION_BACKUP = "com.obtazo.android.backup.action.BACKUP";
	
	/**
	 * Specify the picking of backup handlers
	 */
	static final public String ACTION_PICK_HANDLERS = "com.obtazo.android.backup.action.PICK_HANDLERS";

	/**
	 * Specify that we would like to pick applications for restore. The file name should be
	 * declared by extra {@link #EXTRAS_FILENAME}.
	 */
	static final public String ACTION_PICK_RESTORE_APPS = "com.obtazo.android.backup.action.PICK_RESTORE_APPS";
	
	/**
	 * Specify that we would like to restore data from a backup. The file name should be
	 * declared by extra {@link #EXTRAS_FILENAME} and the handlers to handle
	 * should be declared by extra {@link #EXTRAS_HANDLERS}.
	 */
	static final public String ACTION_RESTORE_DATA = "com.obtazo.android.backup.action.RESTORE_DATA";
	
	/**
	 * Specify that we would like to verify data. The file name should be
	 * declared by extra {@link #EXTRAS_FILENAME} and the handlers to handle
	 * should be declared by extra {@link #EXTRAS_HANDLERS}.
	 */
	static final public String ACTION_VERIFY_BACKUP = "com.obtazo.android.backup.action.VERIFY_BACKUP";

	/** The extra name used in the action intent for backup/restore of data.
	 * (value: "com.obtazo.android.backup.intent.extra.TITLE") */
	static final public String EXTRAS_TITLE = "com.obtazo.android.backup.intent.extra.TITLE";
	/** The extra name used in the action intent for backup/restore of data.
	 * (value: "com.obtazo.android.backup.intent.extra.FILENAME") */
	static final public String EXTRAS_FILENAME = "com.obtazo.android.backup.intent.extra.FILENAME";
	/** The extra name used in the action intent for backup/restore of data.
	 * (value: "com.obtazo.android.backup.intent.extra.HANDLERS") */
	static final public String EXTRAS_HANDLERS = "com.obtazo.android.backup.intent.extra.HANDLERS";
	/** The extra name used when got an error in backup/restore progress.
	 * (value: "com.obtazo.android.backup.intent.extra.ERROR_MESSAGE") */
	public static final String EXTRAS_ERROR_MESSAGE = "com.obtazo.android.backup.intent.extra.ERROR_MESSAGE";
	/** The extra name used when got an error in backup/restore progress.
	 * (value: "com.obtazo.android.backup.intent.extra.ERROR") */
	public static final String EXTRAS_ERROR= "com.obtazo.android.backup.intent.extra.ERROR";		
}
