/*
 * Tests ConnectionService end to end against two loopback HTTP servers: FakeRegistrar answers the
 * login and device listing, and FakeDav serves the WebDAV folder the registrar routes to. setUp
 * builds the folder, points the registrar preferences at the fake registrar's port, then creates
 * and starts the service under Robolectric and takes its binder. tearDown stops the binder,
 * destroys the service and shuts both servers. The service reports its results as broadcasts, so
 * the tests poll the recorded broadcasts while idling the main looper.
 */
package com.obtazo.android.webdavbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.webdavbrowser.parcelables.NCDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class ConnectionServiceTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so files written by one
     * test never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FakeDav dav;
    private FakeRegistrar registrar;
    private ServiceController<ConnectionService> controller;
    private IConnectionService binder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dav = new FakeDav(tmp.newFolder("dav"));
        // The served folder is root/dav, so the request path "/dav" maps onto it, matching the
        // service url "/dav" that FakeRegistrar advertises.
        File folder = new File(dav.root, "dav");
        folder.mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "a.txt"))) {
            // Ten bytes, so a request with "bytes=2-" must return the last eight, "23456789".
            out.write("0123456789".getBytes(StandardCharsets.US_ASCII));
        }
        // A second, empty entry whose name starts with a dot; the recent-changes check below
        // expects a count of 1 although both files are present.
        new File(folder, ".hidden").createNewFile();
        // The cloud device's route is the DAV server root; the test expects the service to end up
        // at dav.url("/dav").
        registrar = new FakeRegistrar(dav.url("/"));
        // commit() writes synchronously, so the preferences are in place before the service is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.libneroconnect_pref_registrarHost_key), "127.0.0.1")
                .putString(app.getString(R.string.libneroconnect_pref_registrarPort_key), String.valueOf(registrar.port()))
                .putString(app.getString(R.string.libneroconnect_pref_registrarUsername_key), "tester")
                .putString(app.getString(R.string.libneroconnect_pref_registrarPassword_key), "secret")
                .commit();
        // The service is created and given one start command with flags 0 and start id 1, before
        // the binder is taken.
        controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        // onBind is called directly, and the returned binder is used as IConnectionService
        // in-process.
        binder = (IConnectionService) controller.get().onBind(new Intent(app, ConnectionService.class));
    }

    @After
    public void tearDown() throws Exception {
        // Stopping again here covers tests that fail before reaching their own stop call.
        binder.stop();
        controller.destroy();
        registrar.stop();
        dav.stop();
    }

    /**
     * Returns the first recorded broadcast with the action, polling every 20 ms for up to 10 s.
     * Idling the main looper runs work posted from service threads. Since every earlier broadcast
     * is scanned too, an old broadcast with the same action also matches.
     */
    private Intent waitForBroadcast(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(i.getAction())) {
                    return i;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void connectListsTheCloudDeviceAndReadsItsWebDav() throws Exception {
        assertEquals(ConnectionService.STATUS_DISCONNECTED, binder.getStatus());
        binder.start();

        // The found broadcast carries the URL built from the registrar's route and the service url
        // "/dav".
        Intent found = waitForBroadcast(ConnectionService.INTENT_NCCONNPOINT_SERVICE_FOUND);
        assertEquals(dav.url("/dav"), found.getStringExtra(ConnectionService.EXTRA_DEVICE_SERVICE_URL));
        assertEquals(ConnectionService.SERVICE_TYPE_DAV, found.getStringExtra(ConnectionService.EXTRA_DEVICE_SERVICE_TYPE));
        waitForBroadcast(ConnectionService.INTENT_NCCONNPOINT_STARTED);
        assertEquals(ConnectionService.STATUS_CONNECTED, binder.getStatus());
        // FakeRegistrar records each request as "METHOD path", so this proves a login POST was
        // made.
        assertTrue(registrar.paths.contains("POST /user/login/"));
        assertEquals("tester", binder.getNickname());
        assertEquals(dav.url("/dav"), binder.getCloudServerWebDavUrl());
        NCDeviceInfo info = binder.getDeviceInfo(ConnectionService.DEVID_CLOUDSTORAGE);
        assertEquals("Cloud", info.name);
        assertEquals(ConnectionService.DEVICE_TYPE_CLOUDSERVICE, info.deviceType);

        binder.triggerWebDavInfo(null, 0);
        long end = System.currentTimeMillis() + 10000;
        Intent status = null;
        // A dedicated loop, because several server-status broadcasts may appear; only one whose
        // used bytes are 5242880 counts. FakeDav reports that quota only in the folder's own
        // PROPFIND entry.
        while (status == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if (ConnectionService.INTENT_NCCONNPOINT_DAV_SERVER_STATUS.equals(i.getAction())
                        && i.getLongExtra(ConnectionService.EXTRA_USED_BYTES, 0) == 5242880L) {
                    status = i;
                }
            }
            Thread.sleep(20);
        }
        assertNotNull(status);
        // 1048576 is the available quota that FakeDav puts next to the used figure.
        assertEquals(1048576L, status.getLongExtra(ConnectionService.EXTRA_AVAILABLE_BYTES, 0));

        binder.triggerWebDavRecentChangesUpdate(null, 0);
        Intent recent = waitForBroadcast(ConnectionService.INTENT_NCCONNPOINT_DAV_SERVER_RECENT);
        assertEquals(1, recent.getIntExtra(ConnectionService.EXTRA_RECENT_CHANGES, 0));

        binder.stop();
        // The default 1 makes a missing reason extra fail; a normal stop must report reason 0.
        assertEquals(0, waitForBroadcast(ConnectionService.INTENT_NCCONNPOINT_TERMINATED).getIntExtra(ConnectionService.EXTRA_REASON, 1));
        assertEquals(ConnectionService.STATUS_DISCONNECTED, binder.getStatus());
    }

    @Test
    public void unreachableRegistrarTerminatesWithAConnectError() throws Exception {
        // With the registrar stopped before start, the login connection cannot be made.
        registrar.stop();
        binder.start();
        // Here the default is 0, so only an explicit -1 reason passes.
        assertEquals(-1, waitForBroadcast(ConnectionService.INTENT_NCCONNPOINT_TERMINATED).getIntExtra(ConnectionService.EXTRA_REASON, 0));
        assertEquals(ConnectionService.STATUS_DISCONNECTED, binder.getStatus());
    }

    @Test
    public void proxyStreamsAFileRange() throws Exception {
        // The proxy URL must be a loopback http address whose path ends with the Uri-encoded
        // target URL.
        String proxied = binder.getMediaStreamerProxyUrl(dav.url("/dav/a.txt"));
        assertTrue(proxied.endsWith("/" + Uri.encode(dav.url("/dav/a.txt"))));
        assertTrue(proxied.startsWith("http://127.0.0.1:"));
        HttpURLConnection conn = (HttpURLConnection) new URL(proxied).openConnection();
        // An open-ended range must come back as 206 with the bytes from index 2 on.
        conn.setRequestProperty("Range", "bytes=2-");
        assertEquals(206, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            assertArrayEquals("23456789".getBytes(StandardCharsets.US_ASCII), FakeDav.readAll(in));
        }
    }

    @Test
    public void proxyServesOnlyTheUrlsItHandsOut() throws Exception {
        // Resolving "/..." against the proxy URL keeps its host and port but replaces the whole
        // path. The result is the encoded target without any prefix the proxy puts in front of it.
        URL proxied = new URL(binder.getMediaStreamerProxyUrl(dav.url("/dav/a.txt")));
        try {
            ((HttpURLConnection) new URL(proxied, "/" + Uri.encode(dav.url("/dav/a.txt"))).openConnection()).getResponseCode();
            fail("the proxy fetched an address it did not hand out");
        } catch (IOException expected) {
        }
    }
}
