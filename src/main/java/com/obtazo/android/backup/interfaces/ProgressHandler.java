package com.obtazo.android.backup.interfaces;

import com.obtazo.android.backup.task.BackupRestoreStatus;

/**
 * Progress handling interface.
 */
public interface ProgressHandler {

    /**
     * Notifies the user about the given status.
     *
     * @param status new status that replaces current status of this handler. No unique identifier
     *               is supported as it is expected to reuse of MainItem and SubItem between all
     *               handlers. Situation of drawing status differently compared to other confuses
     *               the user. So it is expected that different handlers use same status values
     *               where it makes sense for the user.
     */
    boolean onProgress(BackupRestoreStatus status);

    /**
     * Gets the current progress status.
     *
     * @return Gets the current progress status.
     */
    BackupRestoreStatus getProgressStatus();
}
