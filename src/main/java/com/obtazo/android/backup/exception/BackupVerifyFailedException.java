/*
 * Backup error showing the verify-failed message resource, with or without the IOException that
 * caused it.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

import java.io.IOException;

public class BackupVerifyFailedException extends BackupException {
    public BackupVerifyFailedException(final IOException e) {
        super(R.string.libbackup_exception_verify_failed, e);
    }

	public BackupVerifyFailedException() {
		super(R.string.libbackup_exception_verify_failed);
	}
}
