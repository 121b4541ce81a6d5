/*
 * Follows automatic picture upload from the file event to the queued transfer. setUp mounts the
 * shadow external storage and creates DCIM, and setAutoUpload writes the on/off flag and the
 * server path. A boot broadcast must start the folder observer. A DCIM file event must lead to a
 * new-picture broadcast, then a send intent to the launcher carrying the server URI, then an
 * upload screen that starts the transfer service. With auto-upload off, no activity starts and the
 * observer stops itself.
 */
package com.obtazo.android.webdavbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.webdavbrowser.activity.LauncherActivity;
import com.obtazo.android.webdavbrowser.activity.UploadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(AppTestRunner.class)
public class AutoUploadTest {

    /**
     * Only used as text: written to preferences and compared with the extra and the target URI
     * below.
     */
    private static final String SERVER = "http://127.0.0.1:1/dav/";

    private Application app;
    private File dcim;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
    }

    private void setAutoUpload(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.connectbrowserlib_pref_autoupload_pictures_key), on)
                .putString(app.getString(R.string.connectbrowserlib_pref_autoupload_serverpath_key), SERVER)
                .commit();
    }

    private Intent nextService(Class<?> cls) {
        Intent intent;
        // Robolectric keeps started services in a queue. This drains it until an entry names cls,
        // discarding the others, and returns null once the queue is empty, so a later call cannot
        // see entries skipped here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Robolectric registers manifest receivers without their MIME types, so a typed broadcast
     * reaches none; the receiver the package manager resolves for it gets it here, as on a device.
     */
    private void deliverToManifestReceiver(Intent intent) {
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match the typed intent, and it must be
        // OnNewPictureReceiver, before that receiver is called directly.
        assertEquals(1, found.size());
        assertEquals(OnNewPictureReceiver.class.getName(), found.get(0).activityInfo.name);
        new OnNewPictureReceiver().onReceive(app, intent);
    }

    @Test
    public void bootStartsTheFolderObserver() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast on the main looper, so the boot receiver runs and starts
        // the observer.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextService(PicturesFolderObserverService.class));
    }

    @Test
    public void newCameraPictureIsQueuedForUpload() throws Exception {
        setAutoUpload(true);
        // Flags 0 and start id 1.
        ServiceController<PicturesFolderObserverService> observer =
                Robolectric.buildService(PicturesFolderObserverService.class).create().startCommand(0, 1);
        File picture = new File(dcim, "x.jpg");
        picture.createNewFile();

        // close-after-write of a JPEG in DCIM: the observer broadcasts it, the receiver opens the
        // share chain with the upload folder
        observer.get().onFileEvent(8, picture);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest recorded broadcast is the one the file event caused.
        Intent picked = sent.get(sent.size() - 1);
        assertEquals(OnNewPictureReceiver.INTENT_NEW_PICTURE, picked.getAction());
        deliverToManifestReceiver(picked);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertNotNull(send);
        assertEquals(LauncherActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(picture), send.getData());
        assertEquals(SERVER, send.getStringExtra(UploadActivity.EXTRA_SERVER_URI));

        // the share chain ends in the upload screen, which queues the transfer
        ServiceController<ConnectionService> connection = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        Intent bind = new Intent(app, ConnectionService.class);
        // Registers the real ConnectionService binder, so the upload screen's bind to it succeeds
        // inside the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), connection.get().onBind(bind));
        // Re-targets the send intent at UploadActivity while keeping its action, data and extras.
        Intent upload = new Intent(send).setClass(app, UploadActivity.class);
        Robolectric.buildActivity(UploadActivity.class, upload).setup();
        Intent start = nextService(TransferService.class);
        assertNotNull(start);
        assertEquals(TransferService.ACTION_TRANSFER_START, start.getAction());
        ContentValues values = start.getParcelableExtra(TransferManager.EXTRA_VALUES);
        // a picture the media store does not know yet has no date for a year/month folder
        assertEquals(SERVER + "Pictures/x.jpg", values.getAsString("uri_target"));
        assertEquals(2, (int) values.getAsInteger("direction"));
        // Destroying both services ends their lifecycles before the test returns.
        observer.destroy();
        connection.destroy();
    }

    @Test
    public void nothingIsQueuedWhenAutoUploadIsOff() throws Exception {
        setAutoUpload(false);
        File picture = new File(dcim, "y.jpg");
        picture.createNewFile();
        Intent intent = new Intent(OnNewPictureReceiver.INTENT_NEW_PICTURE);
        intent.setDataAndType(Uri.fromFile(picture), "image/jpeg");
        // Typed as image/jpeg so the manifest receiver matches; with auto-upload off it must start
        // no activity.
        deliverToManifestReceiver(intent);
        assertNull(shadowOf(app).getNextStartedActivity());

        ServiceController<PicturesFolderObserverService> observer =
                Robolectric.buildService(PicturesFolderObserverService.class).create().startCommand(0, 1);
        // With auto-upload off, the observer stops itself on its first start command.
        assertTrue(shadowOf(observer.get()).isStoppedBySelf());
        observer.destroy();
    }
}
