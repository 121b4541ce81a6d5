/*
 * Backup error showing the database-write message resource, built from a cause, a file name or a
 * URI.
 */
package com.obtazo.android.backup.exception;

import android.net.Uri;

import com.obtazo.android.backup.R;

public class BackupDatabaseWriteException extends BackupException {
    public BackupDatabaseWriteException(final Throwable e) {
    	super(R.string.libbackup_exception_write_database, e);
    }

	/**
	 * The file name is kept as the detail message, not as path info.
	 */
	public BackupDatabaseWriteException(String filename) {
		super(R.string.libbackup_exception_write_database, filename );
	}

	public BackupDatabaseWriteException(Uri fileURI, Throwable e){
		super(R.string.libbackup_exception_write_database, fileURI.toString() );
	}
}
