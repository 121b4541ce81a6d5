/*
 * Checks that status broadcasts, sent the way the backup service sends them, are turned into the
 * backup notification. send posts an intent with the package name as category and a one-element
 * status array as extra. It then drains the main looper so the receiver runs, and reads the
 * notification under a fixed id. One test passes a single status object through STARTED, PROGRESS,
 * FAILED and INITIALIZED broadcasts in turn, changing that same instance between steps and
 * checking the notification after each one.
 */
package com.obtazo.android.backupapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;
import com.obtazo.android.backup.task.BackupRestoreStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The service's status broadcasts, sent as the service sends them, become the backup notification.
 */
@RunWith(com.obtazo.AppTestRunner.class)
public class NotificationStatusReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private Notification send(String action, BackupRestoreTaskStatus status) {
        // Action and category are built the way the service builds them; the status travels as an
        // array even for a single task.
        Intent intent = new Intent("com.obtazo.android.backup." + action).addCategory(context.getPackageName());
        intent.putExtra("com.obtazo.android.backup.EXTRA_STATUS", new BackupRestoreTaskStatus[]{status});
        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so without idling the receiver would not
        // have run and the previous notification would be read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(143426467);
    }

    @Test
    public void broadcastsBecomeNotificationsWithProgress() {
        BackupRestoreTaskStatus status = new BackupRestoreTaskStatus(BackupRestoreTaskStatus.STATUS_ACTIVE, 1, 7);
        status.mTitle = "Evening";
        Notification started = send("STARTED", status);
        assertEquals("Creating backup…", started.tickerText);
        assertTrue((started.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The progress value is read from the nested status: main = 40 must show on the bar as 40
        // out of a maximum of 100.
        status.mBackupRestoreStatus = new BackupRestoreStatus();
        status.mBackupRestoreStatus.progress.main = 40;
        Notification progress = send("PROGRESS", status);
        assertEquals("Backing up \"Evening\"", progress.tickerText);
        View view = progress.contentView.apply(context, new FrameLayout(context));
        assertEquals(40, ((ProgressBar) view.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(100, ((ProgressBar) view.findViewById(R.id.progress_bar)).getMax());
        assertEquals("Evening", ((TextView) view.findViewById(R.id.subtitle)).getText().toString());

        status.mStatus = BackupRestoreTaskStatus.STATUS_FAILED;
        status.mAction = 2;
        Notification failed = send("FAILED", status);
        assertEquals("Restore of \"Evening\" failed", failed.tickerText);
        assertTrue((failed.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // An INITIALIZED broadcast with an empty status clears the notification, so the manager
        // ends up holding none.
        send("INITIALIZED", new BackupRestoreTaskStatus());
        assertEquals(0, shadowOf(nm).size());
    }
}
