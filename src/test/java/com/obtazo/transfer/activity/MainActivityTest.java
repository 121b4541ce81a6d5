/*
 * Drives the main screen after startup with consent given. discovery calls fill the device pager,
 * and a tap on a card sends a picked file to this app's own HttpServer, which is addressed as a
 * peer on 127.0.0.1. Uploads started by the test raise the incoming-transfer question on this
 * screen, and the toolbar and menu lead to the other screens. setUp waits until the server has a
 * port, because every peer built by self() uses that port. Waits run through waitUntil, which
 * idles the main looper between real sleeps.
 */
package com.obtazo.transfer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.obtazo.AppTestRunner;
import com.obtazo.android.kwiksync.activity.WebDavActivity;
import com.obtazo.common.entity.Device;
import com.obtazo.common.viewcontrols.CustomDialog;
import com.obtazo.fileserver.FileServerFixture;
import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.service.file.AlbumFileManager;
import com.obtazo.history.HistoryActivity;
import com.obtazo.mediabrowser.MediaBrowserActivity;
import com.obtazo.qrcodelib.ScanActivity;
import com.obtazo.transfer.AppStart;
import com.obtazo.transfer.DeviceDiscoverManager;
import com.obtazo.transfer.R;
import com.obtazo.transfer.upload.FileTransferUtil;
import com.obtazo.transfer.upload.UploadFileInfo;
import com.obtazo.transfer.upload.UploadFileManager;
import com.obtazo.transfer.upload.UploadProgressListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: devices found by discovery fill the pager, a tap on one sends the picked files
 * to it, an incoming transfer asks the user, and the menu leads to the other screens.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tearDown can move the screen through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mController;
    /**
     * Replaced after recreate(), which builds a new activity object.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // true stores consent, so the main screen opens without the protocol dialog.
        AppStart.start(true);
        // Started and stopped at once: the test keeps the fixture's storage root for the file
        // checks, while the file server that is waited for below comes from HttpServer.
        FileServerFixture.start();
        FileServerFixture.stop();
        // All permissions the screen lists are granted in advance, so it asks for none at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.permissions());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // The server starts in the background, so setUp waits until it reports a port above zero.
        waitUntil(() -> HttpServer.getInstance().getPort() > 0);
    }

    @After
    public void tearDown() {
        // The screen is destroyed before the fixture is stopped.
        mController.pause().stop().destroy();
        FileServerFixture.stop();
    }

    /**
     * A condition that waitUntil polls; the lambdas in the tests supply it.
     */
    private interface Condition {
        boolean met();
    }

    /**
     * The condition is checked once before any sleep, then up to 1000 times at 20 ms intervals,
     * about 20 seconds in all. If it is still false after that, the assert fails the test.
     */
    private static void waitUntil(Condition condition) throws InterruptedException {
        // Counted in real sleeps: the emulated clock stands still while the looper is paused.
        boolean met = condition.met();
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.met();
        }
        assertTrue(met);
    }

    private Device self() {
        Device device = new Device();
        device.setId("peer-1");
        device.setName("Other phone");
        device.setIp("127.0.0.1");
        device.setPort(HttpServer.getInstance().getPort());
        return device;
    }

    /**
     * Taps the first device card and picks beach.jpg (bytes 1-4) in the media browser.
     */
    private void sendToTheFirstDevice() throws Exception {
        // The card is created and bound directly from the pager's adapter, as view type 0 at
        // position 0, so no layout pass is needed.
        ViewPager2 pager = mActivity.findViewById(R.id.devicesViewPage);
        RecyclerView.ViewHolder card = pager.getAdapter().createViewHolder(new FrameLayout(mActivity), 0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) pager.getAdapter()).onBindViewHolder(card, 0);
        card.itemView.performClick();
        AtomicReference<Intent> picker = new AtomicReference<>();
        // getNextStartedActivityForResult removes the entry it returns, so the first non-null
        // intent is stored for the steps below.
        waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(mActivity).getNextStartedActivityForResult();
            if (next != null) {
                picker.set(next.intent);
            }
            return picker.get() != null;
        });
        assertEquals(MediaBrowserActivity.class.getName(), picker.get().getComponent().getClassName());

        // A fresh temporary directory each time, holding a four-byte file whose length the tests
        // later wait for.
        File dir = Files.createTempDirectory("pick").toFile();
        File photo = new File(dir, "beach.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        // The media browser's result is an ArrayList of File under its selected-files extra.
        Intent result = new Intent().putExtra("com.obtazo.mediabrowser.selected.files.EXTRA",
                new ArrayList<>(Arrays.asList(photo)));
        // Delivers the pick to the screen as the answer to the picker intent captured above.
        shadowOf(mActivity).receiveResult(picker.get(), Activity.RESULT_OK, result);
    }

    @Test
    public void foundDevicesFillThePagerAndATapSendsThePickedFiles() throws Exception {
        Device peer = self();
        Device gone = self();
        gone.setId("peer-2");
        DeviceDiscoverManager.getInstance().onDeviceFound(peer);
        // Two peers with different ids, so the pager holds two cards.
        DeviceDiscoverManager.getInstance().onDeviceFound(gone);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = mActivity.findViewById(R.id.devicesViewPage);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getItemCount());
        // A device that goes away leaves the pager.
        DeviceDiscoverManager.getInstance().onDeviceLost(gone);
        shadowOf(Looper.getMainLooper()).idle();
        // Losing one peer leaves one card, and the count text is formatted with 1.
        assertEquals(1, pager.getAdapter().getItemCount());
        assertEquals(mActivity.getString(R.string.app_found_devices, 1),
                ((TextView) mActivity.findViewById(R.id.deviceNum)).getText().toString());

        // The other phone (here this app's own server) accepts.
        UploadFileManager.getInstance().setOnReceiveConfirmListener(name ->
                new Thread(() -> UploadFileManager.getInstance().accept(AlbumFileManager.AcceptType.Accepted)).start());

        sendToTheFirstDevice();

        // The receiving server saves pictures under Pictures/WiFi+Transfer below the fixture's
        // storage root.
        File saved = new File(FileServerFixture.storageRoot(), Environment.DIRECTORY_PICTURES + "/WiFi+Transfer/beach.jpg");
        // The wait ends once all four bytes are written; the content is checked after that.
        waitUntil(() -> saved.length() == 4);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void anIncomingTransferAsksTheUserAndAcceptSavesTheFile() throws Exception {
        // After the screen is turned, the user is asked once, not once for each screen built.
        mController.recreate();
        mActivity = mController.get();
        File dir = Files.createTempDirectory("incoming").toFile();
        File song = new File(dir, "song.jpg");
        Files.write(song.toPath(), new byte[]{9, 8, 7});
        // The upload takes its destination from PairManager's current device, which is this app's
        // own server.
        com.obtazo.transfer.PairManager.getInstance().setCurrentDevice(self());
        AtomicReference<FileTransferUtil.FileTransferResult> sent = new AtomicReference<>();
        // The upload runs on its own thread while this thread keeps idling the main looper until
        // the question shows.
        new Thread(() -> UploadFileManager.getInstance().uploadFileGroup(new ArrayList<>(Arrays.asList(song)),
                new AtomicBoolean(false), new AtomicBoolean(false), new UploadProgressListener() {
                    @Override
                    public void onError(FileTransferUtil.FileTransferResult result) {
                        // The final result also arrives through onError, with the code Ok when the
                        // send succeeds.
                        sent.set(result);
                    }

                    @Override
                    public void onTotalProgress(UploadFileInfo file, float percentage) {
                    }

                    @Override
                    public void onSpeedChange(String speed) {
                    }
                })).start();

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The confirm string is formatted with an empty name and trimmed, so only its fixed text
        // is compared.
        assertTrue(shadowOf(ask).getMessage().toString().contains(mActivity.getString(R.string.app_send_file_confirm, "").trim()));
        // The positive button accepts, which lets the upload finish.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> sent.get() != null);
        assertEquals(FileTransferUtil.FileTransferError.Ok, sent.get().mErrorCode);
        File saved = new File(FileServerFixture.storageRoot(), Environment.DIRECTORY_PICTURES + "/WiFi+Transfer/song.jpg");
        // The accepted file lands under the same Pictures folder with its three bytes.
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void theMenuLeadsToSettingsReceivedFilesAndTheWebDavScreen() throws Exception {
        mActivity.findViewById(R.id.imgMoreInfo).performClick();
        // The more-info image opens settings.
        assertEquals(SettingActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        androidx.appcompat.widget.Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_main_receive_list));
        // The receive-list item opens the history screen.
        toolbar.getMenu().performIdentifierAction(R.id.menu_main_receive_list, 0);
        assertEquals(HistoryActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // Through the /webdav/WebDavActivity route: its interceptor first asks for access to the
        // memory card (the test's second storage volume), and the grant leads on to the screen.
        toolbar.getMenu().performIdentifierAction(R.id.menu_main_connect_pc_mac, 0);
        // The route's interceptor asks through a CustomDialog, which may be shown later on the
        // main looper.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.continueButton).performClick();
        // Continue opens the system document-tree picker for a result.
        Intent tree = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        Intent granted = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // A device keeps one store of persisted grants per app; Robolectric keeps one per content
        // resolver, so the application's (which the interceptor asks) gets the grant too.
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(granted.getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Delivering the tree result lets the interceptor continue the route.
        shadowOf(mActivity).receiveResult(tree, Activity.RESULT_OK, granted);
        // The document-tree request was recorded among the started activities too.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(mActivity).getNextStartedActivity().getAction());
        // The route carries on asynchronously, so the test waits until something more has been
        // started.
        waitUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals(WebDavActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theToolbarsScanButtonOpensTheScanner() {
        // A camera feature and the camera permission are set up, so the scan button opens the
        // scanner directly.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ArrayList<View> scan = new ArrayList<>();
        // The button is found by its content description, which must match exactly one view in the
        // toolbar.
        mActivity.findViewById(R.id.toolbar).findViewsWithText(scan, mActivity.getString(R.string.discover_scan_qr_code),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, scan.size());
        scan.get(0).performClick();
        // The scanner is started for a result, so its code can come back to this screen.
        assertEquals(ScanActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theMemoryCardGrantLeavesARunningSendOnScreen() throws Exception {
        DeviceDiscoverManager.getInstance().onDeviceFound(self());
        shadowOf(Looper.getMainLooper()).idle();
        // The other phone (this app's own server) leaves the question open, so the send waits.
        AtomicBoolean asked = new AtomicBoolean();
        // The ask is only recorded and never answered, so the send stays open.
        UploadFileManager.getInstance().setOnReceiveConfirmListener(name -> asked.set(true));
        sendToTheFirstDevice();
        waitUntil(asked::get);
        // While the send waits, the transfer view is shown.
        View transfer = mActivity.findViewById(R.id.transferView);
        assertEquals(View.VISIBLE, transfer.getVisibility());

        // Meanwhile the WebDAV route asks for the memory card and the grant comes back.
        ((androidx.appcompat.widget.Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_main_connect_pc_mac, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.continueButton).performClick();
        // The tree picker answers with an empty intent, with no document granted.
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        // A fixed run of about half a second of idling, because no event marks that the screen has
        // finished reacting.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The open send is still on screen after the grant round trip.
        assertEquals(View.VISIBLE, transfer.getVisibility());
        // The rejection comes from a separate thread, as the acceptance did in the first test, and
        // ends the send.
        new Thread(() -> UploadFileManager.getInstance().accept(AlbumFileManager.AcceptType.Rejected)).start();
        // After the rejection the transfer view goes away.
        waitUntil(() -> transfer.getVisibility() == View.GONE);
    }
}
