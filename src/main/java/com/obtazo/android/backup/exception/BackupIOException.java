/*
 * Backup error showing the I/O message resource and wrapping the IOException that caused it.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

import java.io.IOException;

public class BackupIOException extends BackupException {
    public BackupIOException(final IOException cause) {
        super(R.string.libbackup_exception_io, cause);
    }
    
	/**
	 * The path goes into the detail message, not into path info.
	 */
	public BackupIOException(String path, IOException e){
		super(R.string.libbackup_exception_io, path, e);
	}
}
