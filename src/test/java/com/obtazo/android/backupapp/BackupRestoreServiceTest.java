/*
 * Drives the backup service end to end through the same binding the app uses, with fake content
 * providers registered for every authority the tests read or write. setUp binds the service,
 * records the last segment of each service broadcast in a shared list, and seeds contacts, SMS and
 * call log rows. Each test starts a backup or restore, polls the status until the next action
 * finishes, and then compares provider contents, archive entries, broadcasts or notifications with
 * what it expects. Static latches let one test park the backup inside a dictionary query so it can
 * cancel the run. A static flag makes the carriers provider reject one column during a restore.
 */
package com.obtazo.android.backupapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.provider.Settings;
import com.obtazo.android.backup.activity.UpdateDisplaySettingsActivity;
import com.obtazo.android.backup.service.parcelables.BackupAppInfo;
import java.nio.file.Files;
import java.util.Locale;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.google.protobuf.CodedInputStream;
import com.obtazo.android.backup.FakeProvider;
import com.obtazo.android.backup.ShadowSystemConfiguration;
import com.obtazo.android.backup.ShadowWallpaperDrawable;
import com.obtazo.android.backup.service.AbstractBackupRestoreService;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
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
    // Holds the last dot-separated segment of each received broadcast action in arrival order,
    // such as INITIALIZED or PROGRESS, so tests can match them as a sequence.
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    // Static so that provider instances created by Robolectric can see them. They are null except
    // in the cancel test, where entered is counted down once the dictionary query is reached and
    // release is the latch that query waits on.
    static CountDownLatch entered, release;

    /** The dictionary provider, which lets a test hold the backup in the middle of its run. */
    public static class HoldingProvider extends FakeProvider {
        /**
         * Passes queries straight through unless a test has set release, in which case it reports
         * arrival and blocks before delegating.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only release is checked, so a test that sets it must also set entered, or countDown
            // throws a NullPointerException.
            if (release != null) {
                entered.countDown();
                try {
                    // Gives up after 10 seconds instead of hanging the suite if the test never
                    // releases, and the boolean result is ignored, so the query then proceeds
                    // anyway.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // query cannot declare checked exceptions, so an interruption is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    /** The carriers table of a device that has no column for "bearer", once narrow is set. */
    public static class CarriersProvider extends FakeProvider {
        /**
         * Static because Robolectric creates the provider instance. A test flips it between backup
         * and restore so that only the restore meets the narrower table. setUp does not reset it,
         * so the APN test sets it to false itself.
         */
        static boolean narrow;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rejects any insert that carries bearer, as a table without that column would, and
            // lets every other insert through to the fake.
            if (narrow && values.containsKey("bearer")) throw new IllegalArgumentException("no column bearer");
            return super.insert(uri, values);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Clears latches a previous test may have left set, so HoldingProvider lets every query
        // through by default.
        entered = release = null;
        // Reports external storage as mounted, since the tests read the archive back from a
        // directory under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the plain fake under each authority the handlers query or restore into.
        for (String authority : new String[]{"sms", "mms", "call_log", "com.android.contacts", "browser", "settings", "media"}) {
            Robolectric.setupContentProvider(FakeProvider.class, authority);
        }
        // The dictionary gets the holding variant so that the cancel test can pause a backup while
        // it reads the words table.
        Robolectric.setupContentProvider(HoldingProvider.class, "user_dictionary");
        // Gives the wallpaper handler a 4x4 bitmap to save.
        WallpaperManager.getInstance(context).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AbstractBackupRestoreService.ACTION_INITIALIZED, AbstractBackupRestoreService.ACTION_STARDTED,
                AbstractBackupRestoreService.ACTION_PROGRESS, AbstractBackupRestoreService.ACTION_SUCCEDED, AbstractBackupRestoreService.ACTION_FAILED}) {
            filter.addAction(action);
        }
        // The filter also requires the app's package name as a category, so only broadcasts
        // carrying that category are recorded.
        filter.addCategory(context.getPackageName());
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the text after the last dot, so an action ending in .PROGRESS is
                // stored as PROGRESS.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // Binds the way the app does. BoundService.bind fails the test if no service object comes
        // back.
        service = BoundService.bind(context).getService();
        seed();
    }

    // Seeds one group titled Friends, two raw contacts with a name and a phone each, and a
    // membership for the second contact only, which makes five data rows. It also adds three SMS
    // and two incoming calls. restoresChosenHandlersIntoEmptyProviders asserts the counts of five
    // data rows and three SMS.
    private void seed() {
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, "Friends");
        group.putNull(ContactsContract.Groups.ACCOUNT_TYPE);
        // The new group's id is the last path segment of the returned URI, and it becomes the
        // DATA1 of the membership row.
        String groupId = resolver.insert(ContactsContract.Groups.CONTENT_URI, group).getLastPathSegment();
        for (int i = 0; i < 2; i++) {
            ContentValues raw = new ContentValues();
            raw.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
            // Parses the raw contact id from the returned URI so that the data rows inserted next
            // are linked to it.
            long id = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
            insertData(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Person " + i);
            insertData(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+4930123" + i);
            if (i == 1) insertData(id, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId);
        }
        for (int i = 0; i < 3; i++) {
            ContentValues sms = new ContentValues();
            sms.put("address", "+49170" + i);
            sms.put("body", "message " + i);
            sms.put("date", 1700000000000L + i);
            // 1 + i % 2 gives types 1, 2 and 1 for i = 0, 1 and 2, so both values occur.
            sms.put("type", 1 + i % 2);
            resolver.insert(SMS, sms);
        }
        for (int i = 0; i < 2; i++) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, "+4989" + i);
            call.put(CallLog.Calls.DATE, 1600000000000L + i);
            // Durations of 0 and 60 seconds for the two calls.
            call.put(CallLog.Calls.DURATION, 60 * i);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            resolver.insert(CallLog.Calls.CONTENT_URI, call);
        }
    }

    // Writes one contact data row of the given MIME type, with its value in DATA1, linked to the
    // raw contact by RAW_CONTACT_ID.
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
        // The projection is exactly the given columns, so cursor index i matches columns[i]. For
        // example, columns word and frequency produce strings like word=obtazo;frequency=200;.
        Cursor c = resolver.query(uri, columns, null, null, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) row.append(columns[i]).append('=').append(c.getString(i)).append(';');
            result.add(row.toString());
        }
        c.close();
        return result;
    }

    /** Each contact data row with the name of its contact, and a membership with its group's title. */
    private List<String> contacts() {
        List<String> result = new ArrayList<>();
        Cursor c = resolver.query(CONTACTS_DATA, new String[]{ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1}, null, null, null);
        while (c.moveToNext()) {
            String value = c.getString(2);
            if (c.getString(1).equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
                // Replaces a membership's group id with the group's title row, here
                // [title=Friends;], so the comparison still holds when a restore gives the group a
                // new id.
                value = rows(ContactsContract.Groups.CONTENT_URI.buildUpon().appendPath(value).build(), "title").toString();
            }
            // Looks up the name row of the same raw contact so that each entry is keyed by person
            // rather than by raw contact id, which changes on restore.
            Cursor name = resolver.query(CONTACTS_DATA, new String[]{ContactsContract.Data.DATA1},
                    "raw_contact_id=" + c.getLong(0) + " AND mimetype=?",
                    new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
            // Fails the test if a data row's contact has no name row.
            assertTrue(name.moveToFirst());
            // An entry reads like Person 0: followed by the MIME type, an equals sign and the
            // value.
            result.add(name.getString(0) + ": " + c.getString(1) + "=" + value);
            name.close();
        }
        c.close();
        return result;
    }

    // Empties only the seeded tables, so a restore must recreate those rows while browser,
    // dictionary and other tables keep their contents.
    private void wipe() {
        resolver.delete(SMS, null, null);
        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        resolver.delete(CONTACTS_DATA, null, null);
        resolver.delete(ContactsContract.Groups.CONTENT_URI, null, null);
    }

    private BackupRestoreTaskStatus waitDone(long previousActionId) throws Exception {
        return BoundService.waitDone(service, previousActionId);
    }

    // Starts a backup titled My backup! with a null file name and waits for the next action to
    // finish. It asserts status 4, using the result message as the failure text, and returns the
    // file name the service chose.
    private String backup() throws Exception {
        // The id is read before starting so that waitDone can tell the new action from the
        // previous one.
        long id = service.getStatus().mActionID;
        assertTrue(service.startBackup("My backup!", null));
        BackupRestoreTaskStatus status = waitDone(id);
        assertEquals(status.mResultMessage, 4, status.mStatus);
        return status.mFileName;
    }

    // With no handler names given, varargs passes an empty array, not the null that
    // restoresWholeBackup passes explicitly.
    private BackupRestoreTaskStatus restore(String name, String... handlers) throws Exception {
        long id = service.getStatus().mActionID;
        assertTrue(service.startRestore(name, handlers));
        return waitDone(id);
    }

    // The title My backup! becomes Mybackup.bin, with the space and the exclamation mark dropped
    // and .bin appended.
    @Test
    public void backupWritesHeaderAndOneEntryPerHandler() throws Exception {
        assertEquals("Mybackup.bin", backup());

        // Reads the archive back as a zip from the backup directory under external storage.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "NeroBackItUp"), "Mybackup.bin");
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry e : Collections.list(zip.entries())) entries.add(e.getName());
        }
        List<String> expected = new ArrayList<>();
        expected.add("_header");
        expected.addAll(Arrays.asList(service.getSupportedHandlers(AbstractBackupRestoreService.HANDLER_FUNC_BACKUP)));
        // Entry order must be the header first, then the backup handlers in exactly the order
        // getSupportedHandlers returns.
        assertEquals(expected, entries);
        assertTrue(entries.containsAll(Arrays.asList("PIMContacts", "Sms", "CallLog", "Ringtone", "Wallpaper")));

        // Requires one INITIALIZED, one STARTED, any number of PROGRESS and then SUCCEDED, with
        // the joined list as the failure message.
        assertTrue(String.join(",", broadcasts), String.join(",", broadcasts).matches("INITIALIZED,STARTED(,PROGRESS)*,SUCCEDED"));
        // Looks up the notification by the id the service posts it under. It must carry the title
        // in its ticker and cancel itself when tapped.
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(143426467);
        assertEquals("Backup \"My backup!\" created", done.tickerText);
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void listsBackupsAndReadsDetails() throws Exception {
        String first = backup();
        // Backdating the first archive makes the list order deterministic: getBackupList must
        // return the newer second file first.
        new File(new File(Environment.getExternalStorageDirectory(), "NeroBackItUp"), first).setLastModified(1000);
        String second = backup();
        // A second backup with the same title gets a 2 suffix instead of overwriting the first.
        assertEquals("Mybackup2.bin", second);
        assertArrayEquals(new String[]{second, first}, service.getBackupList());

        BackupInfo info = service.getBackupDetails(first);
        assertEquals("My backup!", info.title);
        assertEquals(1, info.version);
        assertEquals(35, info.sdkVersion);
        assertFalse(info.autobackup);
        assertTrue(Math.abs(System.currentTimeMillis() - info.timestamp) < 60000);
        // An unknown name yields null rather than an exception.
        assertNull(service.getBackupDetails("missing.bin"));
    }

    @Test
    public void restoresChosenHandlersIntoEmptyProviders() throws Exception {
        // Snapshots taken before the backup are the expected state after restore.
        List<String> sms = rows(SMS, "address", "body", "date", "type");
        List<String> calls = rows(CallLog.Calls.CONTENT_URI, "_id", CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION);
        List<String> data = contacts();
        String name = backup();
        wipe();
        // A word inserted after the wipe checks that the restore leaves a handler it was not asked
        // to restore untouched.
        ContentValues word = new ContentValues();
        word.put("word", "obtazo");
        resolver.insert(Uri.parse("content://user_dictionary/words"), word);

        long id = service.getStatus().mActionID;
        assertTrue(service.startRestore(name, new String[]{"Sms", "CallLog", "PIMContacts"}));
        BackupRestoreTaskStatus status = waitDone(id);
        assertEquals(status.mResultMessage, 4, status.mStatus);
        // The result order differs from the requested order, so the service arranges the handlers
        // itself.
        assertEquals(Arrays.asList("PIMContacts", "CallLog", "Sms"), Arrays.asList(status.mResultHandlers));

        assertEquals(3, sms.size());
        assertEquals(sms, rows(SMS, "address", "body", "date", "type"));
        // The call log comparison includes _id, so restored calls must keep their original ids,
        // unlike contacts.
        assertEquals(calls, rows(CallLog.Calls.CONTENT_URI, "_id", CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION));
        // Five rows from the seed: two names, two phones and one membership.
        assertEquals(5, data.size());
        // new raw contact and group ids, each data row still with its contact and group
        assertEquals(data, contacts());
        // Exactly two raw contacts, so restore did not duplicate them.
        assertEquals(2, rows(ContactsContract.RawContacts.CONTENT_URI, "_id").size());
        // not chosen, so not cleared
        assertEquals(1, rows(Uri.parse("content://user_dictionary/words"), "_id").size());
    }

    // Passing null for the handlers restores the whole backup, and the result must then list
    // exactly the restore-capable handlers, in the service's order.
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
        assertEquals(5, rows(CONTACTS_DATA, "_id").size());
    }

    @Test
    public void removesBackup() throws Exception {
        String name = backup();
        assertTrue(service.removeBackup(name));
        // The list is polled for up to 5 seconds before asserting that it is empty.
        long end = System.currentTimeMillis() + 5000;
        while (service.getBackupList().length > 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(0, service.getBackupList().length);
    }

    // Setting both latches makes the dictionary query block until released.
    @Test
    public void cancelStopsRunningBackupAndDropsFile() throws Exception {
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        long id = service.getStatus().mActionID;
        assertTrue(service.startBackup("Stopped", null));
        // Waits until the backup is inside that query, so the cancel reaches a running task and
        // isActivated is true.
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        assertTrue(service.isActivated());
        // The cancel is requested while the task is still held, and only then is the query allowed
        // to return.
        service.cancelBackupRestore();
        release.countDown();

        BackupRestoreTaskStatus status = waitDone(id);
        assertEquals(5, status.mStatus);
        assertFalse(service.isActivated());
        // No archive may remain after the cancelled run.
        assertEquals(0, service.getBackupList().length);
        // Only the first two broadcasts and the last one are checked, because the number of
        // PROGRESS broadcasts in between varies.
        assertEquals(Arrays.asList("INITIALIZED", "STARTED"), broadcasts.subList(0, 2));
        assertEquals("FAILED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void restoreOfMissingBackupFails() throws Exception {
        // No archive exists under this name, so the restore ends with status 5 and a FAILED
        // broadcast.
        BackupRestoreTaskStatus status = restore("missing.bin");
        assertEquals(5, status.mStatus);
        assertEquals("FAILED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void backupWithoutTitleOrFileNameFails() throws Exception {
        long id = service.getStatus().mActionID;
        // startBackup accepts an empty title with no file name, and the failure shows only in the
        // final status 5.
        assertTrue(service.startBackup("", null));
        assertEquals(5, waitDone(id).mStatus);
    }

    @Test
    public void startingServiceClearsStaleNotification() throws Exception {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification under the service's notification id before a separate service
        // instance starts. Starting that instance must remove it.
        nm.notify(143426467, new Notification());
        Robolectric.buildService(BackupRestoreService.class).create().startCommand(0, 1);
        // Drains the main looper so that anything the service posted there runs before the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void roundTripsBrowserDataAndDictionary() throws Exception {
        ContentValues bookmark = new ContentValues();
        bookmark.put("title", "Example");
        bookmark.put("url", "http://127.0.0.1/");
        bookmark.put("bookmark", 1);
        // The favicon includes 0 and 255 bytes, so the blob must round-trip byte for byte.
        bookmark.put("favicon", new byte[]{1, 2, 3, 0, (byte) 255});
        resolver.insert(Uri.parse("content://browser/bookmarks"), bookmark);
        ContentValues search = new ContentValues();
        search.put("search", "weather");
        search.put("date", 5L);
        resolver.insert(Uri.parse("content://browser/searches"), search);
        Uri words = Uri.parse("content://user_dictionary/words");
        for (String w : new String[]{"obtazo", "kwiksync"}) {
            ContentValues word = new ContentValues();
            word.put("word", w);
            word.put("frequency", 200);
            resolver.insert(words, word);
        }
        String name = backup();
        // Searches are not deleted here, because the Search handler cannot restore them.
        resolver.delete(Uri.parse("content://browser/bookmarks"), null, null);
        resolver.delete(words, null, null);

        // Asking to restore Search, which getSupportedHandlers does not list for restore, still
        // ends with status 4.
        assertEquals(4, restore(name, "Bookmarks", "Dictionary", "Search").mStatus);
        Cursor c = resolver.query(Uri.parse("content://browser/bookmarks"), new String[]{"title", "favicon"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Example", c.getString(0));
        assertArrayEquals(new byte[]{1, 2, 3, 0, (byte) 255}, c.getBlob(1));
        c.close();
        // Both words come back in their original order, each with its frequency.
        assertEquals(Arrays.asList("word=obtazo;frequency=200;", "word=kwiksync;frequency=200;"), rows(words, "word", "frequency"));
        assertFalse(Arrays.asList(service.getSupportedHandlers(AbstractBackupRestoreService.HANDLER_FUNC_RESTORE)).contains("Search"));

        // searches are backed up only: the entry holds version, Uri count, Uri, rows, and per row its columns
        try (ZipFile zip = new ZipFile(new File(new File(Environment.getExternalStorageDirectory(), "NeroBackItUp"), name))) {
            CodedInputStream in = CodedInputStream.newInstance(zip.getInputStream(zip.getEntry("Search")));
            assertEquals(0, in.readInt32());
            assertEquals(1, in.readInt32());
            assertEquals("content://browser/searches", in.readString());
            assertEquals(1, in.readInt32());
            // Each row starts with the string dbRow, followed by its column count.
            assertEquals("dbRow", in.readString());
            StringBuilder row = new StringBuilder();
            // Each column is read as three strings: name, type tag and value.
            for (int i = in.readInt32(); i > 0; i--) {
                row.append(in.readString()).append('=').append(in.readString()).append(':').append(in.readString()).append(';');
            }
            assertEquals("_id=string:1;search=string:weather;date=string:5;", row.toString());
            // Nothing may follow the single row.
            assertTrue(in.isAtEnd());
        }
    }

    @Test
    public void roundTripsSettingsSoundsAndWallpaper() throws Exception {
        // the device's own sound and a user's ringtone on the SD card
        ContentValues system = new ContentValues();
        // Inserted into the internal media table, which is never deleted, so the device still has
        // this sound throughout the test.
        system.put(MediaStore.Audio.Media.DATA, "/system/media/audio/ringtones/Default.ogg");
        system.put(MediaStore.Audio.Media.DISPLAY_NAME, "Default.ogg");
        system.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, system);
        File tone = new File(Environment.getExternalStorageDirectory(), "chime.ogg");
        // Writes a small file whose bytes are compared after the restore.
        Files.write(tone.toPath(), new byte[]{'O', 'g', 'g', 'S', 7});
        ContentValues media = new ContentValues();
        media.put(MediaStore.Audio.Media.DATA, tone.getPath());
        media.put(MediaStore.Audio.Media.DISPLAY_NAME, "Chime");
        media.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        String toneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media).toString();
        // The current ringtone points at the user's sound by its external media URI.
        Settings.System.putString(resolver, Settings.System.RINGTONE, toneUri);
        Uri settings = Uri.parse("content://settings/system");
        // The settings table gets a ringtone URI, a brightness value and an entry named secret.
        // After the restore, only ringtone and screen_brightness must come back.
        for (String[] setting : new String[][]{{"ringtone", toneUri}, {"screen_brightness", "100"}, {"secret", "x"}}) {
            ContentValues row = new ContentValues();
            row.put("name", setting[0]);
            row.put("value", setting[1]);
            resolver.insert(settings, row);
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Ring volume is 3 at backup time and 0 before the restore, so reading 3 afterwards shows
        // the restore set it.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        WallpaperManager wallpaper = WallpaperManager.getInstance(context);
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        wallpaper.setBitmap(red);
        String name = backup();

        // a new device: no user sound, no settings, other volume and wallpaper
        tone.delete();
        // Removes the user's sound row and settings so that the restore has to recreate them.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        resolver.delete(settings, null, null);
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        wallpaper.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Replaces the shadowed system configuration so that the later locale assertion sees what
        // the restore set.
        ShadowSystemConfiguration.configuration = new Configuration();

        BackupRestoreTaskStatus status = restore(name, "Ringtone", "SystemSettings", "Wallpaper");
        assertEquals(status.mResultMessage, 4, status.mStatus);

        // The sound comes back in the public ringtones directory under its original file name.
        File restored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.ogg");
        assertArrayEquals(new byte[]{'O', 'g', 'g', 'S', 7}, Files.readAllBytes(restored.toPath()));
        List<String> mediaRows = rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", MediaStore.Audio.Media.DISPLAY_NAME);
        assertEquals(1, mediaRows.size());
        // Rebuilds the new media URI from the restored row's _id: splitting a row like
        // _id=5;_display_name=Chime; on = and ; leaves 5 at index 1.
        String newToneUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mediaRows.get(0).split("[=;]")[1];
        // The ringtone setting must point at the new media row, not at the backed-up URI.
        assertEquals(Arrays.asList("name=ringtone;value=" + newToneUri + ";", "name=screen_brightness;value=100;"),
                rows(settings, "name", "value"));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(Color.RED, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(1, 1));
        // After the restore, the configuration's locale language matches the default locale's.
        assertEquals(Locale.getDefault().getLanguage(), ShadowSystemConfiguration.configuration.locale.getLanguage());
        // The restore must also have started UpdateDisplaySettingsActivity.
        assertEquals(UpdateDisplaySettingsActivity.class.getName(),
                shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());

        // a sound the device already has is not added again
        assertEquals(4, restore(name, "Ringtone").mStatus);
        // The external media table keeps the same single row with the same _id.
        assertEquals(mediaRows, rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", MediaStore.Audio.Media.DISPLAY_NAME));
    }

    @Test
    public void apnsThatCannotBeWrittenBackFailTheRestore() throws Exception {
        // Reset explicitly because the static flag survives between tests.
        CarriersProvider.narrow = false;
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        Uri carriers = Uri.parse("content://telephony/carriers");
        ContentValues apn = new ContentValues();
        apn.put("name", "Internet");
        apn.put("apn", "internet.example");
        // bearer is the column the narrowed provider refuses.
        apn.put("bearer", "14");
        resolver.insert(carriers, apn);
        String name = backup();

        CarriersProvider.narrow = true;
        // A restore of SystemSettings that cannot write the carriers row back fails as a whole,
        // with status 5.
        assertEquals(5, restore(name, "SystemSettings").mStatus);
    }

    @Test
    public void backsUpApplicationAndStartsItsInstall() throws Exception {
        // A temporary file whose path is registered as the package's source directory, so its
        // bytes are what the backup copies.
        File apk = File.createTempFile("notes", ".apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 42});
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.versionCode = 7;
        info.versionName = "1.7";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        // The shadow package manager reports the package as installed, which puts it into the
        // backup.
        shadowOf(context.getPackageManager()).installPackage(info);
        String name = backup();

        try (ZipFile zip = new ZipFile(new File(new File(Environment.getExternalStorageDirectory(), "NeroBackItUp"), name))) {
            // The archive holds the APK bytes under the package name plus .apk.
            ZipEntry entry = zip.getEntry("org.example.notes.apk");
            assertArrayEquals(new byte[]{'P', 'K', 3, 4, 42}, zip.getInputStream(entry).readAllBytes());
        }
        BackupAppInfo[] apps = service.getApplicationInfos(name);
        assertEquals(1, apps.length);
        assertEquals("org.example.notes", apps[0].packageName);
        assertEquals("1.7", apps[0].versionName);

        // With non-market installs allowed, the restore starts an activity of the package-archive
        // type whose data path holds the extracted APK bytes.
        Settings.Secure.putInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        assertTrue(service.startAppRestore(name, apps[0].id));
        Intent install = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(new byte[]{'P', 'K', 3, 4, 42}, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        // With non-market installs disallowed, the service instead starts a chooser wrapping a
        // market search for the package name.
        Settings.Secure.putInt(resolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        assertTrue(service.startAppRestore(name, apps[0].id));
        Intent chooser = shadowOf((Application) context).getNextStartedActivity();
        Intent market = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://search?q=pname:org.example.notes", market.getDataString());
        // An unknown app id makes startAppRestore return false.
        assertFalse(service.startAppRestore(name, 99));
    }
}
