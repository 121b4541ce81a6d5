/*
 * Backup error showing the generic error resource, with an optional cause or detail message.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupInternalError extends BackupException {
    public BackupInternalError() {
        super(R.string.libbackup_exception);
    }

    public BackupInternalError(final Throwable e) {
        super(R.string.libbackup_exception, e);
    }

	public BackupInternalError(String detailedMessage) {
		super(R.string.libbackup_exception, detailedMessage);
	}
}
