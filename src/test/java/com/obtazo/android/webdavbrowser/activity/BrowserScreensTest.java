/*
 * Drives the app's screens under Robolectric against a local FakeDav server and a FakeRegistrar,
 * whose host and port are written into the default shared preferences before each test. setUp
 * builds a ConnectionService, takes its binder and registers it with the shadow application, so
 * every bindService for that intent reaches the same service object the test holds. Tests that
 * need a session call connect, which stores credentials and waits for STATUS_CONNECTED. The
 * helpers waitFor, next and nextService poll by advancing the main looper and draining the
 * shadow's queues of started activities and services; tearDown stops the service before destroying
 * it and shutting down both servers.
 */
package com.obtazo.android.webdavbrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.obtazo.AppTestRunner;
import com.obtazo.android.sync.activity.ConnectServerMainActivity;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.FakeDav;
import com.obtazo.android.webdavbrowser.FakeRegistrar;
import com.obtazo.android.webdavbrowser.IConnectionService;
import com.obtazo.android.webdavbrowser.PicturesFolderObserverService;
import com.obtazo.android.webdavbrowser.R;
import com.obtazo.android.webdavbrowser.TransferManager;
import com.obtazo.android.webdavbrowser.TransferService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The WebDAV browser screens against a registrar and a WebDAV server on 127.0.0.1. */
@RunWith(AppTestRunner.class)
public class BrowserScreensTest {

    /**
     * Gives each test a fresh directory, used both for the DAV root and for the local files that
     * get shared; it is deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FakeDav dav;
    private FakeRegistrar registrar;
    /**
     * Kept so tearDown can destroy the service after service.stop has run.
     */
    private ServiceController<ConnectionService> connection;
    /**
     * The binder cast to its interface; the screens bind to this same object, so the test and the
     * activities see one connection state.
     */
    private IConnectionService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The "dav" subfolder of the DAV root is the folder the tests browse; the device list is
        // expected to point at dav.url("/dav").
        dav = new FakeDav(tmp.newFolder("dav"));
        new File(dav.root, "dav").mkdirs();
        registrar = new FakeRegistrar(dav.url("/"));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so host and port are in place before the service below is
        // created.
        prefs.edit()
                .putString(app.getString(R.string.libneroconnect_pref_registrarHost_key), "127.0.0.1")
                .putString(app.getString(R.string.libneroconnect_pref_registrarPort_key), String.valueOf(registrar.port()))
                .commit();
        // create followed by startCommand(0, 1), that is flags 0 and start id 1, leaves the
        // service in the started state before it is bound.
        connection = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        Intent bind = new Intent(app, ConnectionService.class);
        IBinder binder = connection.get().onBind(bind);
        service = (IConnectionService) binder;
        // After this, the shadow answers bindService for this intent with this binder; without it
        // an activity's bind would get no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        connection.destroy();
        registrar.stop();
        dav.stop();
    }

    /**
     * Polls for up to 10000 ms of wall time. On each miss it advances the main looper clock by 100
     * ms, so delayed posts such as timers run, then sleeps 20 ms of real time so background
     * threads can progress. A condition that first holds on the third check runs the loop body
     * twice; past the deadline the assert fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The next started activity of the given class, skipping others. */
    private Intent next(Class<?> cls) throws InterruptedException {
        // A one-element array lets the lambda hand the match back, because locals captured by a
        // lambda must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Draining consumes every intent it skips, so those are gone for later calls too; if
            // the queue empties without a match the lambda returns false and waitFor idles and
            // tries again.
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Unlike next it does not wait: one pass over the queued service starts, returning null if
     * none matches; tests also call it just to empty the queue before an action.
     */
    private Intent nextService(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Stores the credentials, then calls start and polls until the status is STATUS_CONNECTED; an
     * exception from getStatus counts as not yet connected.
     */
    private void connect() throws Exception {
        prefs.edit()
                .putString(app.getString(R.string.libneroconnect_pref_registrarUsername_key), "ann")
                .putString(app.getString(R.string.libneroconnect_pref_registrarPassword_key), "secret")
                .commit();
        service.start();
        waitFor(() -> {
            try {
                return service.getStatus() == ConnectionService.STATUS_CONNECTED;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void splashLeadsToTheMainMenuWhichOpensPcSync() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Advances the main looper clock by five seconds so work the splash posts with a delay
        // runs before the next activity is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(next(MainMenuActivity.class));

        // Robolectric does not launch started intents, so the menu is built here; it is expected
        // to have three entries, and the first one opens ConnectServerMainActivity.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertNotNull(next(ConnectServerMainActivity.class));
    }

    @Test
    public void logInListsDevicesOpensTheCloudAndLogsOut() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The license dialog is accepted only if it is showing, so the test passes whether or not
        // the launcher shows it.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        if (eula != null && eula.isShowing()) {
            eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ViewFlipper flipper = launcher.findViewById(R.id.flipper);
        // Child 1 of the flipper is expected to be the login form once the dialog is out of the
        // way.
        assertEquals(1, flipper.getDisplayedChild());
        ((EditText) launcher.findViewById(R.id.username)).setText("ann");
        ((EditText) launcher.findViewById(R.id.password)).setText("secret");
        launcher.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // This condition idles one second per call, so each pass moves the clock 1.1 s in all
        // rather than the helper's 100 ms.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                return service.getStatus() == ConnectionService.STATUS_CONNECTED;
            } catch (Exception e) {
                return false;
            }
        });
        // At least one request must have reached the registrar during login.
        assertTrue(registrar.paths.size() > 0);
        assertNotNull(next(DeviceBrowserActivity.class));
        assertEquals("ann", prefs.getString(app.getString(R.string.libneroconnect_pref_registrarUsername_key), null));

        DeviceBrowserActivity devices = Robolectric.buildActivity(DeviceBrowserActivity.class).setup().get();
        ListView list = devices.findViewById(R.id.browse_device_list1);
        // The device list fills asynchronously, so the test waits for at least one row before
        // clicking the first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        Intent browse = next(FileBrowserActivity.class);
        assertEquals(dav.url("/dav"), browse.getStringExtra(FileBrowserActivity.EXTRA_SERVER_ROOT));
        // the menu's log out keeps the stored credentials
        shadowOf(devices).clickMenuItem(Menu.FIRST + 2);
        assertTrue(next(LogoutActivity.class).getBooleanExtra(LogoutActivity.EXTRA_KEEP_PREFS, false));

        // Runs the logout screen directly, then waits until the status is anything other than
        // STATUS_CONNECTED.
        Robolectric.buildActivity(LogoutActivity.class).setup();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                return service.getStatus() != ConnectionService.STATUS_CONNECTED;
            } catch (Exception e) {
                return false;
            }
        });
        assertNotNull(next(LauncherActivity.class));
        // After logout the stored password is expected to read back as an empty string, not as
        // missing.
        assertEquals("", prefs.getString(app.getString(R.string.libneroconnect_pref_registrarPassword_key), null));
    }

    @Test
    public void sharedFilesGoToTheFolderOfTheirType() throws Exception {
        connect();
        File text = tmp.newFile("notes.txt");
        File song = tmp.newFile("song.mp3");
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(text));
        streams.add(Uri.fromFile(song));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, UploadActivity.class)
                .setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
                .putExtra(UploadActivity.EXTRA_SERVER_URI, "http://127.0.0.1:1/dav/");
        Robolectric.buildActivity(UploadActivity.class, send).setup();
        ArrayList<String> targets = new ArrayList<>();
        Intent start;
        // Each queued TransferService start carries ContentValues under EXTRA_VALUES; its
        // "uri_target" entry is collected.
        while ((start = nextService(TransferService.class)) != null) {
            ContentValues values = start.getParcelableExtra(TransferManager.EXTRA_VALUES);
            targets.add(values.getAsString("uri_target"));
        }
        // The text file is expected under the MySyncUPFiles folder; for the mp3 only the total of
        // two targets is checked.
        assertTrue(targets.toString(), targets.contains("http://127.0.0.1:1/dav/MySyncUPFiles/notes.txt"));
        assertEquals(targets.toString(), 2, targets.size());
    }

    @Test
    public void turningOnAutoUploadStartsTheFolderObserver() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        CheckBoxPreference auto = (CheckBoxPreference) settings.findPreference(
                app.getString(R.string.connectbrowserlib_pref_autoupload_pictures_key));
        assertNotNull(auto);
        // Drains any observer start queued while the screen was created, so the assert below sees
        // only the start caused by checking the box.
        nextService(PicturesFolderObserverService.class);
        auto.setChecked(true);
        // Idling lets any work the preference change posts to the main looper run before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextService(PicturesFolderObserverService.class));

        PreferencesMainActivity hub = Robolectric.buildActivity(PreferencesMainActivity.class).setup().get();
        assertNotNull(hub.findPreference("online_settings").getIntent());
    }

    @Test
    public void imageViewerDownloadsTheShownPicture() throws Exception {
        File folder = new File(dav.root, "dav");
        // Two five-byte files are written into the served folder so both listed image URIs
        // resolve.
        for (String name : new String[] {"p1.jpg", "p2.jpg"}) {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, name))) {
                out.write(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
            }
        }
        ArrayList<String> images = new ArrayList<>();
        images.add(dav.url("/dav/p1.jpg"));
        images.add(dav.url("/dav/p2.jpg"));
        // The data URI names the first image and the extra lists both; the viewer is expected to
        // download the one it shows first.
        Intent view = new Intent(app, ViewImageActivity.class)
                .setData(Uri.parse(images.get(0)))
                .putStringArrayListExtra(ViewImageActivity.EXTRA_IMG_URI_LIST, images);
        // External storage is marked mounted before the activity starts, since the file is
        // expected under TransferManager.getDownloadDir.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(ViewImageActivity.class, view).setup();
        File shown = new File(TransferManager.getDownloadDir(app, false), "p1.jpg");
        waitFor(shown::exists);
        // Five bytes, the size that was written.
        assertEquals(5, shown.length());
    }

    @Test
    public void fileBrowserQueuesADownloadAndListsRecentlyAdded() throws Exception {
        connect();
        File folder = new File(dav.root, "dav");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, "b.txt"))) {
            out.write(new byte[] {1, 2});
        }
        Intent intent = new Intent(app, FileBrowserActivity.class)
                .putExtra(FileBrowserActivity.EXTRA_SERVER_ROOT, dav.url("/dav/"));
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        ListView[] list = new ListView[1];
        // Two rows are expected at the root: the virtual RecentlyAdded folder and b.txt, so index
        // 1 below is b.txt.
        waitFor(() -> {
            list[0] = (ListView) ((ViewFlipper) activity.findViewById(R.id.flipper)).getCurrentView();
            return list[0].getAdapter() != null && list[0].getAdapter().getCount() == 2;
        });
        // Empties the service queue so the next read returns the start caused by the download.
        nextService(TransferService.class);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        activity.onMenuDownloadItem(1);
        Intent start = nextService(TransferService.class);
        assertNotNull(start);
        ContentValues values = start.getParcelableExtra(TransferManager.EXTRA_VALUES);
        assertEquals(dav.url("/dav/b.txt"), values.getAsString("uri_source"));

        // the virtual folder lists what changed in the last 30 days
        activity.onMenuOpenItem(0);
        // Opening row 0 must flip to a different list that holds one entry, the b.txt written just
        // above.
        waitFor(() -> {
            ListView shown = (ListView) ((ViewFlipper) activity.findViewById(R.id.flipper)).getCurrentView();
            return shown != list[0] && shown.getAdapter() != null && shown.getAdapter().getCount() == 1;
        });
    }

    @Test
    public void logInToAnUnreachableRegistrarShowsTheConnectError() throws Exception {
        int closed = registrar.port();
        registrar.stop();
        prefs.edit().putString(app.getString(R.string.libneroconnect_pref_registrarPort_key), String.valueOf(closed)).commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        if (eula != null && eula.isShowing()) {
            eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ((EditText) launcher.findViewById(R.id.username)).setText("ann");
        ((EditText) launcher.findViewById(R.id.password)).setText("secret");
        launcher.findViewById(R.id.btn_login).performClick();
        ViewFlipper flipper = launcher.findViewById(R.id.flipper);
        waitFor(() -> flipper.getDisplayedChild() == 3);
        assertEquals(app.getString(R.string.connectbrowserlib_nc_reason_connect_error),
                ((android.widget.TextView) launcher.findViewById(R.id.error_text)).getText().toString());
    }
}
