package com.obtazo.android.backupapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.obtazo.android.backup.FakeProvider;
import com.obtazo.android.backup.ShadowSystemConfiguration;
import com.obtazo.android.backup.ShadowWallpaperDrawable;
import com.obtazo.android.backup.service.AbstractBackupRestoreService;
import com.obtazo.android.backup.service.BackupServiceConnection;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The service as the app binds it (BackupServiceConnection), over fake providers.
 */
@RunWith(com.obtazo.AppTestRunner.class)
@Config(shadows = {ShadowSystemConfiguration.class, ShadowWallpaperDrawable.class})
public class BackupRestoreServiceTest {
    static final Uri SMS = Uri.parse("content://sms");
    static final Uri CONTACTS_DATA = ContactsContract.Data.CONTENT_URI;

    private Context context;
    private ContentResolver resolver;
    private IBackupRestoreService service;
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    static CountDownLatch entered, release;

    /** The dictionary provider, which lets a test hold the backup in the middle of its run. */
    public static class HoldingProvider extends FakeProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (release != null) {
                entered.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        entered = release = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String authority : new String[]{"sms", "mms", "call_log", "com.android.contacts", "browser", "settings"}) {
            Robolectric.setupContentProvider(FakeProvider.class, authority);
        }
        Robolectric.setupContentProvider(HoldingProvider.class, "user_dictionary");
        WallpaperManager.getInstance(context).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AbstractBackupRestoreService.ACTION_INITIALIZED, AbstractBackupRestoreService.ACTION_STARDTED,
                AbstractBackupRestoreService.ACTION_PROGRESS, AbstractBackupRestoreService.ACTION_SUCCEDED, AbstractBackupRestoreService.ACTION_FAILED}) {
            filter.addAction(action);
        }
        filter.addCategory(context.getPackageName());
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        ServiceController<BackupRestoreService> controller = Robolectric.buildService(BackupRestoreService.class);
        Intent intent = new Intent(context, BackupRestoreService.class);
        IBinder binder = controller.create().get().onBind(intent);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, BackupRestoreService.class), binder);
        final BackupServiceConnection connection = new BackupServiceConnection(context, BackupRestoreService.class);
        connection.bindAndStartService(context, new BackupServiceConnection.OnBindServiceListener() {
            public void onServiceConnected() {
                service = connection.getService();
            }

            public void onServiceDisconnected() {
            }
        });
        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service);
        seed();
    }

    private void seed() {
        for (int i = 0; i < 2; i++) {
            ContentValues raw = new ContentValues();
            raw.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
            long id = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
            insertData(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Person " + i);
            insertData(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+4930123" + i);
        }
        for (int i = 0; i < 3; i++) {
            ContentValues sms = new ContentValues();
            sms.put("address", "+49170" + i);
            sms.put("body", "message " + i);
            sms.put("date", 1700000000000L + i);
            sms.put("type", 1 + i % 2);
            resolver.insert(SMS, sms);
        }
        for (int i = 0; i < 2; i++) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, "+4989" + i);
            call.put(CallLog.Calls.DATE, 1600000000000L + i);
            call.put(CallLog.Calls.DURATION, 60 * i);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            resolver.insert(CallLog.Calls.CONTENT_URI, call);
        }
    }

    private void insertData(long rawContactId, String mime, String value) {
        ContentValues data = new ContentValues();
        data.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        data.put(ContactsContract.Data.MIMETYPE, mime);
        data.put(ContactsContract.Data.DATA1, value);
        resolver.insert(CONTACTS_DATA, data);
    }

    /** The rows of the table as "column=value" lists, without _id and the given columns. */
    private List<String> rows(Uri uri, String... columns) {
        List<String> result = new ArrayList<>();
        Cursor c = resolver.query(uri, columns, null, null, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) row.append(columns[i]).append('=').append(c.getString(i)).append(';');
            result.add(row.toString());
        }
        c.close();
        return result;
    }

    private void wipe() {
        resolver.delete(SMS, null, null);
        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        resolver.delete(CONTACTS_DATA, null, null);
    }

    /** Waits until the task has finished the request after the one whose id was given. */
    private BackupRestoreTaskStatus waitDone(long previousActionId) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        BackupRestoreTaskStatus status;
        do {
            Thread.sleep(10);
            // the service sends at most one progress broadcast per 500 ms of the looper clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            status = service.getStatus();
        } while ((status.mActionID == previousActionId || status.mStatus < 4 || service.isActivated())
                && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return status;
    }

    private String backup() throws Exception {
        long id = service.getStatus().mActionID;
        assertTrue(service.startBackup("My backup!", null));
        BackupRestoreTaskStatus status = waitDone(id);
        assertEquals(status.mResultMessage, 4, status.mStatus);
        return status.mFileName;
    }

    @Test
    public void backupWritesHeaderAndOneEntryPerHandler() throws Exception {
        assertEquals("Mybackup.bin", backup());

        File file = new File(new File(Environment.getExternalStorageDirectory(), "NeroBackItUp"), "Mybackup.bin");
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry e : Collections.list(zip.entries())) entries.add(e.getName());
        }
        List<String> expected = new ArrayList<>();
        expected.add("_header");
        expected.addAll(Arrays.asList(service.getSupportedHandlers(AbstractBackupRestoreService.HANDLER_FUNC_BACKUP)));
        assertEquals(expected, entries);
        assertTrue(entries.containsAll(Arrays.asList("PIMContacts", "Sms", "CallLog", "Ringtone", "Wallpaper")));

        assertTrue(String.join(",", broadcasts), String.join(",", broadcasts).matches("INITIALIZED,STARTED(,PROGRESS)+,SUCCEDED"));
    }

    @Test
    public void listsBackupsAndReadsDetails() throws Exception {
        String first = backup();
        new File(new File(Environment.getExternalStorageDirectory(), "NeroBackItUp"), first).setLastModified(1000);
        String second = backup();
        assertEquals("Mybackup2.bin", second);
        assertArrayEquals(new String[]{second, first}, service.getBackupList());

        BackupInfo info = service.getBackupDetails(first);
        assertEquals("My backup!", info.title);
        assertTrue(Math.abs(System.currentTimeMillis() - info.timestamp) < 60000);
        assertNull(service.getBackupDetails("missing.bin"));
    }

    @Test
    public void restoresChosenHandlersIntoEmptyProviders() throws Exception {
        List<String> sms = rows(SMS, "address", "body", "date", "type");
        List<String> calls = rows(CallLog.Calls.CONTENT_URI, "_id", CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION);
        List<String> data = rows(CONTACTS_DATA, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1);
        String name = backup();
        wipe();
        ContentValues word = new ContentValues();
        word.put("word", "obtazo");
        resolver.insert(Uri.parse("content://user_dictionary/words"), word);

        long id = service.getStatus().mActionID;
        assertTrue(service.startRestore(name, new String[]{"Sms", "CallLog", "PIMContacts"}));
        BackupRestoreTaskStatus status = waitDone(id);
        assertEquals(status.mResultMessage, 4, status.mStatus);
        assertEquals(Arrays.asList("PIMContacts", "CallLog", "Sms"), Arrays.asList(status.mResultHandlers));

        assertEquals(3, sms.size());
        assertEquals(sms, rows(SMS, "address", "body", "date", "type"));
        assertEquals(calls, rows(CallLog.Calls.CONTENT_URI, "_id", CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION));
        assertEquals(4, data.size());
        assertEquals(data, rows(CONTACTS_DATA, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1));
        assertEquals(2, rows(ContactsContract.RawContacts.CONTENT_URI, "_id").size());
        // not chosen, so not cleared
        assertEquals(1, rows(Uri.parse("content://user_dictionary/words"), "_id").size());
    }

    @Test
    public void restoresWholeBackup() throws Exception {
        List<String> sms = rows(SMS, "address", "body", "date", "type");
        String name = backup();
        wipe();

        long id = service.getStatus().mActionID;
        assertTrue(service.startRestore(name, null));
        BackupRestoreTaskStatus status = waitDone(id);
        assertEquals(status.mResultMessage, 4, status.mStatus);
        assertEquals(Arrays.asList(service.getSupportedHandlers(AbstractBackupRestoreService.HANDLER_FUNC_RESTORE)),
                Arrays.asList(status.mResultHandlers));
        assertEquals(sms, rows(SMS, "address", "body", "date", "type"));
        assertEquals(2, rows(CallLog.Calls.CONTENT_URI, "_id").size());
        assertEquals(4, rows(CONTACTS_DATA, "_id").size());
    }

    @Test
    public void removesBackup() throws Exception {
        String name = backup();
        assertTrue(service.removeBackup(name));
        long end = System.currentTimeMillis() + 5000;
        while (service.getBackupList().length > 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(0, service.getBackupList().length);
    }

    @Test
    public void cancelStopsRunningBackupAndDropsFile() throws Exception {
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        long id = service.getStatus().mActionID;
        assertTrue(service.startBackup("Stopped", null));
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        assertTrue(service.isActivated());
        service.cancelBackupRestore();
        release.countDown();

        BackupRestoreTaskStatus status = waitDone(id);
        assertEquals(5, status.mStatus);
        assertFalse(service.isActivated());
        assertEquals(0, service.getBackupList().length);
        assertEquals(Arrays.asList("INITIALIZED", "STARTED"), broadcasts.subList(0, 2));
        assertEquals("FAILED", broadcasts.get(broadcasts.size() - 1));
    }
}
