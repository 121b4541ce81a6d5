/*
 * Backup error for a version mismatch, recording the backup version and the handler version.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupHandlerVersionException extends BackupException {
    protected int mBackupVersion;
    protected int mHandlerVersion;

	public BackupHandlerVersionException(String path, int backupVersion, int handlerVersion) {
		super(R.string.libbackup_exception_msg_version_missmatch);
		// The path is stored as path info, so getExceptionText appends it.
		setPath(path);
        this.mBackupVersion = backupVersion;
        this.mHandlerVersion = handlerVersion;
	}
}
