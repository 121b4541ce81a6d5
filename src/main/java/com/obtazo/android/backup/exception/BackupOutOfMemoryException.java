/*
 * Wraps an OutOfMemoryError; because it is the direct cause, the base constructor logs the stack
 * trace.
 */
package com.obtazo.android.backup.exception;

import com.obtazo.android.backup.R;

public class BackupOutOfMemoryException extends BackupException {
    public BackupOutOfMemoryException(final OutOfMemoryError cause) {
        super(R.string.libbackup_exception_out_of_memory, cause);
    }
}
