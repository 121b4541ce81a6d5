package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.LoopbackHttp;
import com.obtazo.android.neroconnect.LoopbackHttp.Response;
import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.IBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.TestBackgroundService;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The HTTP server that the background service starts: dispatch by path and the access filter.
 */
@RunWith(AppTestRunner.class)
public class HttpServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TestBackgroundService> controller;
    private IBackgroundService service;
    private int port;

    /**
     * Sets controller, service and port, which stop uses afterwards. Call it after any preference
     * edits in the test.
     */
    private void start() throws Exception {
        port = LoopbackHttp.freePort();
        controller = TestBackgroundService.build();
        service = TestBackgroundService.startServer(controller, port);
    }

    /**
     * Depends on start having run, since service and controller are set only there.
     */
    @After
    public void stop() throws Exception {
        service.stopRestServer();
        TestBackgroundService.await("server stopped", () -> service.getRestServerStatus() == 0);
        controller.destroy();
    }

    @Test
    public void dispatchesRpcCallsByServicePathAndAnswersPing() throws Exception {
        start();

        // The path names the registered service and then its method: ContentProviderService, then
        // getDatabaseList.
        Response rpc = LoopbackHttp.send(port, "GET", "/ContentProviderService/getDatabaseList", null);
        assertEquals(200, rpc.status);
        assertTrue(rpc.text(), rpc.text().contains("<String>Browser.History</String>"));

        // service.wadl under the same service prefix returns a description that names the
        // service's methods.
        Response wadl = LoopbackHttp.send(port, "GET", "/ContentProviderService/service.wadl", null);
        assertEquals(200, wadl.status);
        assertTrue(wadl.text(), wadl.text().contains("getDatabaseList"));

        assertEquals(200, LoopbackHttp.send(port, "GET", "/info.svc/Ping", null).status);
        // A service name that is not registered answers 404.
        assertEquals(404, LoopbackHttp.send(port, "GET", "/NoSuchService/x", null).status);
    }

    @Test
    public void localOnlyFilterTurnsAwayOtherAddresses() throws Exception {
        // The preference is set before start, so the server starts with the filter on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.libneroconnect_pref_allowLocalIpAddressesOnly_key), true).commit();
        start();

        // 127.0.0.2 is no local client address of the filter; the connection is closed unanswered
        assertNull(LoopbackHttp.send(InetAddress.getByName("127.0.0.2"), port, "GET", "/info.svc/Ping", null));
        assertEquals(200, LoopbackHttp.send(InetAddress.getByName("127.0.0.1"), port, "GET", "/info.svc/Ping",
                null).status);
    }

    @Test
    public void sharingTheStorageStopsTheServer() throws Exception {
        // a server started by hand, not by USB autostart, gives way to the shared storage
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.libneroconnect_pref_autoconnectUsb_key), false).commit();
        start();

        // await idles the main looper, which delivers this broadcast to the service's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SHARED, Uri.parse("file:///sdcard")));
        TestBackgroundService.await("server stopped", () -> service.getRestServerStatus() == 0);
    }
}
