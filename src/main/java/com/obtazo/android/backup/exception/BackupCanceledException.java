/*
 * Backup error carrying the cancellation message resource, with no cause or path.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupCanceledException extends BackupException {
    public BackupCanceledException() {
        super(R.string.libbackup_exception_canceled);
    }
}
