/*
 * Runs the backup app's screens under Robolectric against the real bound backup service, with fake
 * content providers in place of the phone's data. Setup mounts external storage and registers a
 * fake provider per authority, with a holding provider for SMS. It also seeds one message, sets a
 * small wallpaper and binds the service. Each test builds an activity, reads the intent it started
 * next and builds the following screen from that intent, idling the main looper so dialogs and
 * results settle. Backups run off the test thread, so tests wait for the finished status by action
 * id before checking files, screens or restored data.
 */
package com.obtazo.android.backupapp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.backup.FakeProvider;
import com.obtazo.android.backup.ShadowSystemConfiguration;
import com.obtazo.android.backup.ShadowWallpaperDrawable;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;
import com.obtazo.android.backupapp.BoundService;
import com.obtazo.android.backupapp.R;
import com.obtazo.android.common.ui.Eula;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backup app's screens, started as the app starts them, over the real service and fake providers.
 */
@RunWith(com.obtazo.AppTestRunner.class)
@Config(shadows = {ShadowSystemConfiguration.class, ShadowWallpaperDrawable.class})
public class BackupScreensTest {
    // Latches shared between a test and the SMS provider. When release is set, the provider counts
    // entered down and then waits for release, which lets a test look at the screens while a
    // backup is in progress. They are static because Robolectric creates the provider from its
    // class, so the test never holds the instance.
    static CountDownLatch entered, release;

    /** The SMS provider, which lets a test hold a backup in the middle of its run. */
    public static class HoldingProvider extends FakeProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only a test that sets the latches stalls; with release null, queries pass straight
            // through. Further queries while release is set count entered down again, which does
            // nothing once its count of 1 has reached zero.
            if (release != null) {
                entered.countDown();
                try {
                    // The 30-second bound stops a test that never releases from hanging; after it
                    // the query simply proceeds.
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    private Context context;
    private IBackupRestoreService service;
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The latches are static, so they are reset here to keep the stalling test's latches from
        // reaching later tests.
        entered = release = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each of these authorities gets a plain fake provider, so the service's queries resolve
        // under Robolectric.
        for (String authority : new String[]{"mms", "call_log", "com.android.contacts", "browser", "settings", "media", "user_dictionary"}) {
            Robolectric.setupContentProvider(FakeProvider.class, authority);
        }
        // SMS gets the holding provider instead, which makes it the point where a test can pause a
        // backup.
        Robolectric.setupContentProvider(HoldingProvider.class, "sms");
        // A 4x4 bitmap gives WallpaperManager a wallpaper to report.
        WallpaperManager.getInstance(context).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ContentValues sms = new ContentValues();
        sms.put("address", "+491701");
        sms.put("body", "hello");
        // One message is seeded so backups contain SMS data; the restore test later deletes it and
        // expects the body hello back.
        context.getContentResolver().insert(Uri.parse("content://sms"), sms);
        // Binds the real service; every service call in these tests goes straight through this
        // interface.
        service = BoundService.bind(context).getService();
        // The folder on external storage where the tests expect backup files.
        dir = new File(Environment.getExternalStorageDirectory(), "NeroBackItUp");
    }

    private String backup(String title) throws Exception {
        // Taken before startBackup, because waitDone is given the id that was current before this
        // run.
        long id = service.getStatus().mActionID;
        assertTrue(service.startBackup(title, null));
        BackupRestoreTaskStatus status = BoundService.waitDone(service, id);
        // The result message is used as the assertion text, so a failed run reports why. The
        // returned file name is what the restore and details tests refer to.
        assertEquals(status.mResultMessage, 4, status.mStatus);
        return status.mFileName;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    @Test
    public void mainScreenShowsEulaFirstThenLatestBackups() throws Exception {
        // One valid backup that the list must show.
        backup("Holiday");
        // newest, and without a header: not a valid backup
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "Broken.bin")))) {
            zip.putNextEntry(new ZipEntry("Sms"));
            zip.write(0);
        }

        // On first start the main screen shows the EULA dialog; the backups list is only waited
        // for after accepting it.
        Activity main = Robolectric.buildActivity(BackupRestoreMainActivity.class).setup().get();
        AlertDialog eula = latestDialog();
        assertTrue(eula.isShowing());
        assertFalse(Eula.isAccepted(main));
        click(eula, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Eula.isAccepted(main));

        TextView latest = main.findViewById(R.id.latest_backups);
        // The list appears asynchronously, so the test polls for up to ten seconds and idles the
        // looper each round so posted updates get applied.
        long end = System.currentTimeMillis() + 10000;
        while (latest.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.VISIBLE, latest.getVisibility());
        String text = latest.getText().toString();
        assertTrue(text, text.startsWith("Latest backups:") && text.contains("Holiday"));
        assertFalse(text, text.contains("Broken") || text.contains("No backups yet"));
        assertEquals("Create backup", ((TextView) main.findViewById(R.id.btn_start_backup)).getText().toString());
    }

    @Test
    public void createsBackupThroughDialogControlAndProgressScreens() throws Exception {
        Activity choose = Robolectric.buildActivity(ChooseCreateBackupActivity.class).setup().get();
        // no backup yet: the dialog for a new one opens by itself
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText("Weekend");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog starts the control screen with the BACKUP action and the typed
        // title as an extra; the test then builds that activity itself from the intent.
        Intent controlIntent = shadowOf(choose).getNextStartedActivity();
        assertEquals("com.obtazo.android.backup.action.BACKUP", controlIntent.getAction());
        assertEquals("Weekend", controlIntent.getStringExtra("com.obtazo.android.backup.intent.extra.TITLE"));

        // Arming both latches makes the SMS query stall, holding the backup mid-run so the
        // progress screen can be observed.
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        long id = service.getStatus().mActionID;
        ActivityController<BackupRestoreControlActivity> control =
                Robolectric.buildActivity(BackupRestoreControlActivity.class, controlIntent).setup();
        // Once entered fires, the backup has reached the SMS query; the short sleep and idle let
        // the STARTED broadcast reach the control screen.
        assertTrue(entered.await(30, TimeUnit.SECONDS));
        Thread.sleep(100);
        idle();
        // the STARTED broadcast opens the progress screen
        Intent progressIntent = shadowOf(control.get()).getNextStartedActivity();
        assertEquals(BackupRestoreProgressActivity.class.getName(), progressIntent.getComponent().getClassName());
        Activity progress = Robolectric.buildActivity(BackupRestoreProgressActivity.class, progressIntent).setup().get();
        idle();
        ProgressDialog progressDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progressDialog.isShowing());
        assertTrue(shadowOf(progressDialog).getMessage().toString().startsWith("Creating backup"));

        // Releasing the latch lets the backup finish. Afterwards both screens must be finishing
        // and the control screen must return RESULT_OK.
        release.countDown();
        BackupRestoreTaskStatus status = BoundService.waitDone(service, id);
        assertEquals(4, status.mStatus);
        // The file is named after the title typed into the dialog.
        assertTrue(new File(dir, "Weekend.bin").isFile());
        assertTrue(progress.isFinishing());
        assertTrue(control.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(control.get()).getResultCode());
    }

    @Test
    public void restoresPickedHandlersThroughControlScreen() throws Exception {
        String name = backup("Office");
        // Deleting the messages makes the restore observable, since the body must come back from
        // the backup.
        context.getContentResolver().delete(Uri.parse("content://sms"), null, null);

        Activity choose = Robolectric.buildActivity(ChooseRestoreBackupActivity.class).setup().get();
        ListView list = choose.findViewById(R.id.list);
        // Exactly one backup exists here, so the list has a single row at position 0.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        AlertDialog ask = latestDialog();
        ((CheckBox) ask.findViewById(R.id.checkBox)).setChecked(true);
        // Ticking the box and confirming leads to the handler picker. The whole-restore test below
        // confirms without ticking and gets no handler list.
        click(ask, DialogInterface.BUTTON_POSITIVE);

        // The picker is started for a result; its intent is used to build the picker activity
        // directly.
        Intent pickIntent = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals("com.obtazo.android.backup.action.PICK_HANDLERS", pickIntent.getAction());
        Activity pick = Robolectric.buildActivity(PickHandlersActivity.class, pickIntent).setup().get();
        idle();
        AlertDialog pickDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView handlers = pickDialog.findViewById(android.R.id.list);
        // Rows are searched by their visible label, so finding the Messages row does not depend on
        // list order; -1 means not found.
        int sms = -1;
        for (int i = 0; i < handlers.getAdapter().getCount(); i++) {
            View row = handlers.getAdapter().getView(i, null, handlers);
            if ("Messages".equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) sms = i;
        }
        assertTrue(sms >= 0);
        // Clicking the Messages row selects it, and confirming returns RESULT_OK with the internal
        // handler name Sms.
        handlers.performItemClick(null, sms, sms);
        click(pickDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent picked = shadowOf(pick).getResultIntent();
        assertArrayEquals(new String[]{"Sms"}, picked.getStringArrayExtra("com.obtazo.android.backup.intent.extra.HANDLERS"));

        // The picker's result is fed back to the choose screen by hand. The choose screen then
        // starts the control screen with RESTORE_DATA and the backup's file name.
        shadowOf(choose).receiveResult(pickIntent, Activity.RESULT_OK, picked);
        idle();
        Intent controlIntent = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals("com.obtazo.android.backup.action.RESTORE_DATA", controlIntent.getAction());
        assertEquals(name, controlIntent.getStringExtra("com.obtazo.android.backup.intent.extra.FILENAME"));

        long id = service.getStatus().mActionID;
        Robolectric.buildActivity(BackupRestoreControlActivity.class, controlIntent).setup();
        // The result names only Sms, the one handler picked.
        BackupRestoreTaskStatus status = BoundService.waitDone(service, id);
        assertEquals(4, status.mStatus);
        assertArrayEquals(new String[]{"Sms"}, status.mResultHandlers);
        // Reading the body back through the fake SMS provider shows the deleted message was
        // restored.
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), new String[]{"body"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("hello", c.getString(0));
        c.close();
    }

    @Test
    public void handlerPickerStoppedBeforeTheServiceAnswersStillLists() throws Exception {
        // The picker is created and started and its state saved, then a new instance is built from
        // that saved state; its list must still fill.
        Intent intent = new Intent("com.obtazo.android.backup.action.PICK_HANDLERS", null, context, PickHandlersActivity.class);
        Bundle state = new Bundle();
        Robolectric.buildActivity(PickHandlersActivity.class, intent).create().start().saveInstanceState(state);
        Robolectric.buildActivity(PickHandlersActivity.class, intent).setup(state);
        ListView handlers = latestDialog().findViewById(android.R.id.list);
        assertTrue(handlers.getAdapter().getCount() > 0);
    }

    @Test
    public void wholeRestoreEndsInRestoreAppsScreenListingSavedApps() throws Exception {
        // A small temporary file serves as the package's source file, giving the backup something
        // to save for the app.
        File apk = File.createTempFile("notes", ".apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 42});
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.versionName = "1.7";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        // Installing the package in the shadow package manager makes it one of the apps the backup
        // records, with version 1.7.
        shadowOf(context.getPackageManager()).installPackage(info);
        String name = backup("Phone");

        Activity choose = Robolectric.buildActivity(ChooseRestoreBackupActivity.class).setup().get();
        shadowOf((ListView) choose.findViewById(R.id.list)).performItemClick(0);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent controlIntent = shadowOf(choose).getNextStartedActivityForResult().intent;
        // Confirming without ticking the box sends no handler list, which makes this a whole
        // restore.
        assertNull(controlIntent.getStringArrayExtra("com.obtazo.android.backup.intent.extra.HANDLERS"));

        long id = service.getStatus().mActionID;
        Activity control = Robolectric.buildActivity(BackupRestoreControlActivity.class, controlIntent).setup().get();
        assertEquals(4, BoundService.waitDone(service, id).mStatus);
        // After a whole restore, the control screen starts the restore-apps picker for a result.
        Intent appsIntent = shadowOf(control).getNextStartedActivityForResult().intent;
        assertEquals("com.obtazo.android.backup.action.PICK_RESTORE_APPS", appsIntent.getAction());

        Robolectric.buildActivity(RestoreAppsActivity.class, appsIntent).setup();
        AlertDialog dialog = latestDialog();
        assertEquals("Restore applications", shadowOf(dialog).getTitle().toString());
        ListView apps = dialog.findViewById(R.id.list);
        // The one saved app is listed with its package name, its version 1.7 and the state
        // Installed.
        assertEquals(1, apps.getAdapter().getCount());
        View row = apps.getAdapter().getView(0, null, apps);
        assertEquals("org.example.notes", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals("1.7", ((TextView) row.findViewById(R.id.version)).getText().toString());
        assertEquals("Installed", ((TextView) row.findViewById(R.id.state)).getText().toString());
    }

    @Test
    public void detailsDialogShowsTitleDateAndHandlers() throws Exception {
        String name = backup("Travel");
        Intent intent = new Intent(context, BackupDetailsDialogActivity.class)
                .putExtra("com.obtazo.android.backup.intent.extra.FILENAME", name);
        Robolectric.buildActivity(BackupDetailsDialogActivity.class, intent).setup();
        // Details load asynchronously. The loop polls for up to ten seconds until the dialog's
        // handler list has rows, and handlers keeps the last list found.
        long end = System.currentTimeMillis() + 10000;
        ListView handlers = null;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            handlers = dialog == null ? null : (ListView) dialog.findViewById(R.id.list_handlers);
            if (handlers != null && handlers.getAdapter() != null && handlers.getAdapter().getCount() > 0) break;
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Travel", shadowOf(dialog).getTitle().toString());
        // Only the prefix is checked so the test does not depend on the clock; Created 20 matches
        // any year from 2000 to 2099.
        assertTrue(((TextView) dialog.findViewById(R.id.date)).getText().toString().startsWith("Created 20"));
        StringBuilder names = new StringBuilder();
        // Adapter items are joined with semicolons so the check matches a whole handler name.
        for (int i = 0; i < handlers.getAdapter().getCount(); i++) names.append(handlers.getAdapter().getItem(i)).append(';');
        assertTrue(names.toString(), names.toString().contains("Sms;"));
    }
}
