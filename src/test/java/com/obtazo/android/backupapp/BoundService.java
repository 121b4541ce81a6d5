/*
 * Binds a Robolectric-built BackupRestoreService through the app's BackupServiceConnection and
 * polls its status until a requested action finishes. bind creates the service and registers its
 * binder for the service intent. It then binds and starts the connection, runs the start command
 * and drains the main looper before checking that a service object came back. waitDone advances
 * the looper clock in 600 ms steps between status reads, for at most 20 seconds of real time.
 */
package com.obtazo.android.backupapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.obtazo.android.backup.service.BackupServiceConnection;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Test helper: a BackupRestoreService bound through BackupServiceConnection, as the app binds it.
 */
public class BoundService {
    public static BackupServiceConnection bind(Context context) {
        ServiceController<BackupRestoreService> controller = Robolectric.buildService(BackupRestoreService.class);
        Intent intent = new Intent(context, BackupRestoreService.class);
        // The binder comes from the created service and is registered for this intent, so the
        // connection's bindService receives it.
        IBinder binder = controller.create().get().onBind(intent);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, BackupRestoreService.class), binder);
        final BackupServiceConnection connection = new BackupServiceConnection(context, BackupRestoreService.class);
        connection.bindAndStartService(context, new BackupServiceConnection.OnBindServiceListener() {
            public void onServiceConnected() {
            }

            public void onServiceDisconnected() {
            }
        });
        // Runs the start command after binding, and idling the main looper delivers the queued
        // work before getService is checked.
        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(connection.getService());
        return connection;
    }

    /** Waits until the task has finished the request after the one whose id was given. */
    public static BackupRestoreTaskStatus waitDone(IBackupRestoreService service, long previousActionId) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        BackupRestoreTaskStatus status;
        do {
            Thread.sleep(10);
            // the service sends at most one progress broadcast per 500 ms of the looper clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // The loop continues while the action id is still the previous one, the status is
            // below 4, or the service still reports itself active. After 20 seconds the last
            // status is returned unchecked.
            status = service.getStatus();
        } while ((status.mActionID == previousActionId || status.mStatus < 4 || service.isActivated())
                && System.currentTimeMillis() < end);
        // A final idle runs anything the service posted to the main looper at the end, such as the
        // last broadcast, before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return status;
    }
}
