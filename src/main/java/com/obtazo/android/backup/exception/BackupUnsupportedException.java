/*
 * Backup error showing the unsupported-backup message resource, with no cause.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupUnsupportedException extends BackupException {
    public BackupUnsupportedException() {
        super(R.string.libbackup_exception_msg_backup_unsupported);
    }
}
