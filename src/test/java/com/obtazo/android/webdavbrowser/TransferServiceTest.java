/*
 * Drives TransferService against a FakeDav server through rows of the transfer content provider.
 * TransferManager.startDownload and startUpload insert a row and start the service, and
 * Robolectric only records that start, so deliverStartedIntent passes it to the service by hand.
 * Other tests insert rows themselves and call onStartCommand with start, stop or delete actions.
 * Transfers run off the test thread, so waitForStatus polls the row until its status column
 * reaches a code. In these tests 3 goes with pause, 4 with cancel, 5 with a finished transfer and
 * 6 with failure.
 */
package com.obtazo.android.webdavbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.obtazo.AppTestRunner;
import com.obtazo.android.webdavbrowser.provider.TransferContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

@RunWith(AppTestRunner.class)
public class TransferServiceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FakeDav dav;
    private ServiceController<TransferService> controller;
    private TransferService service;
    /**
     * 10000 bytes that Random(7) fills the same way in every run.
     */
    private final byte[] content = new byte[10000];

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted before any transfer code runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Random(7).nextBytes(content);
        dav = new FakeDav(tmp.newFolder("dav"));
        write(new File(dav.root, "a.txt"), content, content.length);
        // Only created, with no start command; start intents come from deliverStartedIntent or
        // from direct calls.
        controller = Robolectric.buildService(TransferService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        dav.stop();
    }

    /**
     * Writes only the first length bytes of data.
     */
    private static void write(File f, byte[] data, int length) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data, 0, length);
        }
    }

    /** Hands the service the start intent that TransferManager sent. */
    private void deliverStartedIntent() {
        Intent intent;
        // getNextStartedService consumes the recorded intents in order, so intents for other
        // services are skipped and dropped. If none targets TransferService, an AssertionError is
        // thrown.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (TransferService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
                return;
            }
        }
        throw new AssertionError("no intent for the transfer service");
    }

    /**
     * Takes the row with the highest _id, the one the transfer under test just inserted.
     */
    private Uri lastRow() {
        try (Cursor c = app.getContentResolver().query(TransferContract.Transfer.getContentUri(),
                new String[] {"_id"}, null, null, "_id DESC")) {
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(TransferContract.Transfer.getContentUri(), c.getLong(0));
        }
    }

    private ContentValues row(Uri uri) {
        // A deleted row comes back as empty values, which the delete check relies on.
        return TransferContract.TransferHelper.getContent(app, uri, null);
    }

    private ContentValues waitForStatus(Uri uri, int status) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ContentValues values;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            values = row(uri);
            // Each pass idles the main looper first, so work posted there can update the row.
            if (TransferContract.TransferHelper.getIntValue(values.getAsInteger("status")) == status) {
                return values;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // The last values read are included to show where the transfer stopped.
        throw new AssertionError("status " + status + " not reached: " + values);
    }

    private static byte[] read(File f) throws IOException {
        return FakeDav.readAll(new FileInputStream(f));
    }

    /**
     * Returns the last recorded transfer-update broadcast, or null if there is none.
     */
    private Intent lastUpdate() {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (TransferService.ACTION_TRANSFER_UPDATE.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void downloadLandsInTheDownloadFolderAndIsReported() throws Exception {
        assertTrue(TransferManager.startDownload(app, null, dav.url("/a.txt")));
        deliverStartedIntent();
        Uri uri = lastRow();
        // Waits for the finished code 5.
        ContentValues done = waitForStatus(uri, 5);

        File target = new File(TransferManager.getDownloadDir(app, false), "a.txt");
        assertArrayEquals(content, read(target));
        // The partial file, a dot plus the name plus ".part" in the target folder, must be gone
        // once the download completes.
        assertFalse(new File(target.getParentFile(), ".a.txt.part").exists());
        assertEquals(10000L, (long) done.getAsLong("size_total"));
        assertEquals(10000L, (long) done.getAsLong("size_saved"));

        Intent update = lastUpdate();
        assertNotNull(update);
        assertEquals(5, update.getIntExtra(TransferService.EXTRA_STATUS, 0));
        // The last update must report the finished status and 100 percent.
        assertEquals(100, update.getIntExtra(TransferService.EXTRA_PROGRESS, 0));

        // The platform gives a broadcast the type of its content Uri before it matches filters;
        // Robolectric does not, so the updates are sent again with that type, in their order.
        boolean shown = false;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Iterates over a copy, because each sendBroadcast below appends to the recorded list.
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (TransferService.ACTION_TRANSFER_UPDATE.equals(i.getAction())) {
                app.sendBroadcast(new Intent(i).setDataAndType(i.getData(), i.resolveType(app.getContentResolver())));
                shadowOf(Looper.getMainLooper()).idle();
                // shown records whether any update left a notification. Afterwards none may
                // remain, and the last toast must be the completed-download text.
                shown |= shadowOf(nm).size() > 0;
            }
        }
        assertTrue(shown);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(app.getString(R.string.connectbrowserlib_transfer_completed_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadOfANameWithAHashKeepsTheWholeName() throws Exception {
        // Only the first 100 bytes are written, so the final length shows the right file arrived.
        write(new File(dav.root, "a#b.txt"), content, 100);
        // The '#' is sent as %23, since a raw '#' would start a URL fragment. FakeDav decodes it
        // back to the file name.
        assertTrue(TransferManager.startDownload(app, null, dav.url("/a%23b.txt")));
        deliverStartedIntent();
        waitForStatus(lastRow(), 5);
        assertEquals(100, new File(TransferManager.getDownloadDir(app, false), "a#b.txt").length());
    }

    @Test
    public void pausedDownloadResumesFromThePartFile() throws Exception {
        File dir = new File(TransferManager.getDownloadDir(app, true));
        // A 4000-byte part file matching size_saved, so the service must ask for "bytes=4000-" and
        // append the remaining 6000 bytes to rebuild the full content.
        write(new File(dir, ".a.txt.part"), content, 4000);
        ContentValues values = TransferContract.TransferHelper.getDefaultTransferValues();
        values.put("direction", 1);
        values.put("status", 3);
        values.put("title", "a.txt");
        values.put("uri_source", dav.url("/a.txt"));
        values.put("uri_target", new File(dir, "a.txt").getPath());
        values.put("size_saved", 4000L);
        values.put("size_total", 10000L);
        // The row starts paused (3), with a title and both URIs set by hand.
        Uri uri = app.getContentResolver().insert(TransferContract.Transfer.getContentUri(), values);

        // A start action for the existing row, given start id 2.
        service.onStartCommand(new Intent(TransferService.ACTION_TRANSFER_START, uri, app, TransferService.class), 0, 2);
        waitForStatus(uri, 5);

        assertArrayEquals(content, read(new File(dir, "a.txt")));
        assertTrue(dav.log.contains("GET /a.txt bytes=4000-"));
    }

    @Test
    public void pauseKeepsThePartCancelDropsItAndDeleteRemovesOnlyFinishedRows() throws Exception {
        File dir = new File(TransferManager.getDownloadDir(app, true));
        File part = new File(dir, ".a.txt.part");
        write(part, content, 4000);
        ContentValues values = TransferContract.TransferHelper.getDefaultTransferValues();
        values.put("direction", 1);
        // Both rows are identical and share the same part file.
        values.put("status", 2);
        values.put("uri_source", dav.url("/a.txt"));
        values.put("uri_target", new File(dir, "a.txt").getPath());
        values.put("size_saved", 4000L);
        ContentResolver resolver = app.getContentResolver();
        Uri paused = resolver.insert(TransferContract.Transfer.getContentUri(), values);
        Uri canceled = resolver.insert(TransferContract.Transfer.getContentUri(), values);

        // The assertions follow at once without waiting, so the stop must take effect within
        // onStartCommand. Status 3 keeps both the row and the part file.
        service.onStartCommand(new Intent(TransferService.ACTION_TRANSFER_STOP, paused, app, TransferService.class).putExtra("status", 3), 0, 1);
        assertEquals(3, (int) row(paused).getAsInteger("status"));
        assertTrue(part.exists());

        // Status 4 must store the status, reset size_saved to 0 and delete the part file, even
        // though the paused row also points at it.
        service.onStartCommand(new Intent(TransferService.ACTION_TRANSFER_STOP, canceled, app, TransferService.class).putExtra("status", 4), 0, 2);
        ContentValues c = row(canceled);
        assertEquals(4, (int) c.getAsInteger("status"));
        assertEquals(0L, (long) c.getAsLong("size_saved"));
        assertFalse(part.exists());

        // A delete action with no data Uri must remove the canceled row and leave the paused one.
        service.onStartCommand(new Intent(TransferService.ACTION_TRANSFER_DELETE, null, app, TransferService.class), 0, 3);
        assertEquals(0, row(canceled).size());
        assertEquals(3, (int) row(paused).getAsInteger("status"));
    }

    @Test
    public void pauseOfARunningDownloadEndsItAtOnce() throws Exception {
        // 32 << 20 is 33554432 bytes, 512 chunks of 64 kB in FakeDav.
        byte[] big = new byte[32 << 20];
        write(new File(dav.root, "big.bin"), big, big.length);
        // The gate is set before the download starts, so the server stalls after the first chunk.
        dav.gate = new java.util.concurrent.CountDownLatch(1);
        assertTrue(TransferManager.startDownload(app, null, dav.url("/big.bin")));
        deliverStartedIntent();
        Uri uri = lastRow();
        // Waits until the first chunk has gone out, so the download is surely running when the
        // pause arrives.
        while (dav.sent.get() == 0) {
            Thread.sleep(10);
        }
        service.onStartCommand(new Intent(TransferService.ACTION_TRANSFER_STOP, uri, app, TransferService.class).putExtra("status", 3), 0, 2);
        // The gate opens only after the pause, so the server could send the rest if the client
        // were still reading.
        dav.gate.countDown();
        waitForStatus(uri, 3);
        // sent is read only after the server has stopped writing the body, whether it ended
        // normally or by error.
        while (!dav.bodyEnded) {
            Thread.sleep(10);
        }
        // what was in flight at most, not the rest of the file
        assertTrue(dav.sent.get() < big.length / 2);
    }

    @Test
    public void cancelOfADownloadWaitingForANetworkIsStored() throws Exception {
        // With no active network, the transfer must wait for connectivity instead of connecting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(TransferManager.startDownload(app, null, dav.url("/a.txt")));
        deliverStartedIntent();
        Uri uri = lastRow();
        // ReentrantLock.hasWaiters needs the lock to be held, or it throws
        // IllegalMonitorStateException, hence the lock and unlock around each check.
        ReentrantLock lock = (ReentrantLock) TransferTask.lockTransfer;
        boolean waiting = false;
        // Polls every 10 ms for up to 10 s until a thread waits on the connectivity condition.
        for (long end = System.currentTimeMillis() + 10000; !waiting && System.currentTimeMillis() < end; Thread.sleep(10)) {
            lock.lock();
            try {
                waiting = lock.hasWaiters(TransferTask.conConnectivity);
            } finally {
                lock.unlock();
            }
        }
        assertTrue(waiting);
        // The cancel arrives while the task is still waiting, and status 4 must be stored in the
        // row.
        service.onStartCommand(new Intent(TransferService.ACTION_TRANSFER_STOP, uri, app, TransferService.class).putExtra("status", 4), 0, 2);
        waitForStatus(uri, 4);
    }

    @Test
    public void uploadCreatesTheFoldersAndPutsTheFile() throws Exception {
        File source = tmp.newFile("x.txt");
        write(source, content, 3000);
        // The target ends with '/', so the file keeps its source name x.txt under /up/sub/.
        assertTrue(TransferManager.startUpload(app, null, Uri.fromFile(source).toString(), dav.url("/up/sub/")));
        deliverStartedIntent();
        waitForStatus(lastRow(), 5);

        byte[] expected = new byte[3000];
        System.arraycopy(content, 0, expected, 0, 3000);
        assertArrayEquals(expected, read(new File(dav.root, "up/sub/x.txt")));
        // FakeDav's MKCOL answers 409 when the parent is missing, so "/up" has to be made before
        // "/up/sub". The PUT entry shows where the file went.
        assertTrue(dav.log.contains("MKCOL /up"));
        assertTrue(dav.log.contains("PUT /up/sub/x.txt"));
    }

    @Test
    public void failedDownloadIsMarkedFailed() throws Exception {
        // FakeDav answers 404 for the missing file, and the row must reach the failure code 6 with
        // no file left in the download folder.
        assertTrue(TransferManager.startDownload(app, null, dav.url("/missing.txt")));
        deliverStartedIntent();
        waitForStatus(lastRow(), 6);
        assertFalse(new File(TransferManager.getDownloadDir(app, false), "missing.txt").exists());
    }
}
