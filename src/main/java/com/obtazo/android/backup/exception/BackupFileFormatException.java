/*
 * Backup error showing the backup-format message resource, built with a cause, a file path or
 * nothing.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupFileFormatException extends BackupException {
    public BackupFileFormatException(final Throwable e) {
        super(R.string.libbackup_exception_msg_backup_format, e);
    }

    /**
     * The path becomes the detail message; use addPathInfo or setPath to show it in
     * getExceptionText.
     */
    public BackupFileFormatException(String filepath) {
		super(R.string.libbackup_exception_msg_backup_format, filepath);
	}
    
	public BackupFileFormatException(){
		super(R.string.libbackup_exception_msg_backup_format);
	}

}
