/*
 * Tests FileBrowserActivity against a local FakeDav whose /dav folder holds a subfolder, a
 * three-byte a.txt and a dot-file. Unlike BrowserScreensTest, setUp starts the service and waits
 * for STATUS_CONNECTED before registering its binder, so the screen binds to a session that is
 * already up. The helper waitFor here runs pending main-looper tasks without moving the clock, and
 * shown and names read whichever list the flipper currently displays.
 */
package com.obtazo.android.webdavbrowser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.googlecode.sardine.DavResource;
import com.obtazo.AppTestRunner;
import com.obtazo.android.webdavbrowser.ConnectionService;
import com.obtazo.android.webdavbrowser.FakeDav;
import com.obtazo.android.webdavbrowser.FakeRegistrar;
import com.obtazo.android.webdavbrowser.IConnectionService;
import com.obtazo.android.webdavbrowser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class FileBrowserActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FakeDav dav;
    private FakeRegistrar registrar;
    private ServiceController<ConnectionService> connection;
    private IConnectionService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dav = new FakeDav(tmp.newFolder("dav"));
        File folder = new File(dav.root, "dav");
        new File(folder, "sub").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "a.txt"))) {
            out.write(new byte[] {1, 2, 3});
        }
        // An empty dot-file, expected to be left out of the listing.
        new File(folder, ".hidden").createNewFile();
        registrar = new FakeRegistrar(dav.url("/"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.libneroconnect_pref_registrarHost_key), "127.0.0.1")
                .putString(app.getString(R.string.libneroconnect_pref_registrarPort_key), String.valueOf(registrar.port()))
                .commit();
        // a connected session, handed to the screen's bind
        connection = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        Intent bind = new Intent(app, ConnectionService.class);
        IBinder binder = connection.get().onBind(bind);
        service = (IConnectionService) binder;
        service.start();
        waitFor(() -> {
            try {
                return service.getStatus() == ConnectionService.STATUS_CONNECTED;
            } catch (Exception e) {
                return false;
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        connection.destroy();
        registrar.stop();
        dav.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only tasks already due; it does not advance the clock the way idleFor
            // does.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Adapter of the ListView the flipper currently displays.
     */
    private static ListAdapter shown(FileBrowserActivity activity) {
        return ((ListView) ((ViewFlipper) activity.findViewById(R.id.flipper)).getCurrentView()).getAdapter();
    }

    /**
     * Joins the decoded names of the DavResource rows with spaces; trim drops the trailing one, so
     * three rows give "RecentlyAdded sub a.txt".
     */
    private static String names(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(((DavResource) adapter.getItem(i)).getNameDecoded()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void browsesOpensThroughTheProxyAndDeletes() throws Exception {
        Intent intent = new Intent(app, FileBrowserActivity.class)
                .putExtra(FileBrowserActivity.EXTRA_SERVER_ROOT, dav.url("/dav/"));
        ActivityController<FileBrowserActivity> controller = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup();
        FileBrowserActivity activity = controller.get();
        waitFor(() -> shown(activity).getCount() > 0);
        // folders first, the virtual RecentlyAdded folder at the root, dot-files hidden
        assertEquals("RecentlyAdded sub a.txt", names(shown(activity)));

        // Index 2 is a.txt; opening it must start ACTION_VIEW whose data is the service's media
        // streamer proxy URL for the file, an address on loopback.
        activity.onMenuOpenItem(2);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(service.getMediaStreamerProxyUrl(dav.url("/dav/a.txt")), view.getDataString());
        assertTrue(view.getDataString().startsWith("http://127.0.0.1:"));

        // Delete asks for confirmation; after the positive button the file must vanish from disk,
        // a DELETE must be logged and the list must refresh to the two folders.
        activity.onMenuDeleteItem(2);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(dav.root, "dav/a.txt").exists());
        assertTrue(dav.log.contains("DELETE /dav/a.txt"));
        waitFor(() -> names(shown(activity)).equals("RecentlyAdded sub"));

        // Index 1 is sub: a PROPFIND for it with a trailing slash must be logged, its list is
        // empty, and the empty folder does not finish the activity.
        activity.onMenuOpenItem(1);
        waitFor(() -> dav.log.contains("PROPFIND /dav/sub/"));
        waitFor(() -> shown(activity).getCount() == 0);
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void showsTheQuotaTheServerReportsAndTheAgeOfAFile() throws Exception {
        // Backdates a.txt by 3 * 24 * 3600 * 1000 ms, which is 259,200,000 ms; the L suffix makes
        // the product a long.
        new File(dav.root, "dav/a.txt").setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        Intent intent = new Intent(app, FileBrowserActivity.class)
                .putExtra(FileBrowserActivity.EXTRA_SERVER_ROOT, dav.url("/dav/"));
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        waitFor(() -> shown(activity).getCount() == 3);
        ListView list = (ListView) ((ViewFlipper) activity.findViewById(R.id.flipper)).getCurrentView();
        // Row 2 is a.txt; getView with a null convertView inflates a fresh row so its age text can
        // be read.
        android.view.View row = shown(activity).getView(2, null, list);
        assertEquals("Modified 3 days ago", ((TextView) row.findViewById(R.id.modified)).getText().toString());
        // the server reports 5 MiB used and 1 MiB free
        TextView used = activity.findViewById(R.id.used);
        waitFor(() -> "5 MB".equals(used.getText().toString()));
        // The total is expected to be used plus free: 5 + 1 = 6 MB.
        assertEquals("6 MB", ((TextView) activity.findViewById(R.id.total)).getText().toString());
    }
}
