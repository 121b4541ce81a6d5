/*
 * Backup error shown with the same out-of-memory message resource as BackupOutOfMemoryException,
 * built with nothing, a cause or a detail string.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class ExternalMemoryUnavailableException extends BackupException {

	public ExternalMemoryUnavailableException() {
        super(R.string.libbackup_exception_out_of_memory);
	}

	public ExternalMemoryUnavailableException(Throwable e) {
        super(R.string.libbackup_exception_out_of_memory, e);
	}

	/**
	 * The string becomes the detail message, not path info.
	 */
	public ExternalMemoryUnavailableException(String string) {
        super(R.string.libbackup_exception_out_of_memory, string);
	}

}
