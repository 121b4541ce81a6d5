/*
 * Backup error showing the file-read message resource, with or without a wrapped cause.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupFileReadException extends BackupException {
    public BackupFileReadException() {
        super(R.string.libbackup_exception_msg_backup_file_read);
    }

    public BackupFileReadException(final Throwable e) {
        super(R.string.libbackup_exception_msg_backup_file_read, e);
    }
}
