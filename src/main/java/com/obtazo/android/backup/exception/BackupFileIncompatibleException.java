/*
 * Backup error showing the incompatible-backup message resource, with no cause or path.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupFileIncompatibleException extends BackupException {
    public BackupFileIncompatibleException() {
        super(R.string.libbackup_exception_msg_backup_incompatible);
    }
}
