/*
 * Backup error showing the file-write message resource, with or without a wrapped cause.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupFileWriteException extends BackupException {
    public BackupFileWriteException() {
        super(R.string.libbackup_exception_msg_backup_file_write);
    }

    public BackupFileWriteException(final Throwable e) {
        super(R.string.libbackup_exception_msg_backup_file_write, e);
    }
}
