/*
 * Backup error that shows the database message resource and can wrap a cause.
 */
package com.obtazo.android.backup.exception;

import android.net.Uri;

import com.obtazo.android.backup.R;

import java.io.IOException;

public class BackupDatabaseReadException extends BackupException {
    public BackupDatabaseReadException(final Throwable e) {
    	super(R.string.libbackup_exception_write_database, e);
    }

	public BackupDatabaseReadException(Uri fileURI, IOException e) {
		// The URI text becomes the detail message, and the IOException becomes the cause.
		super(R.string.libbackup_exception_write_database, fileURI.toString(), e );
	}
}
