/*
 * Backup error whose user message is the archive-structure string resource.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupArchiveException extends BackupException {

    public BackupArchiveException() {
        super(R.string.libbackup_exception_msg_archive_structure);
    }
}
