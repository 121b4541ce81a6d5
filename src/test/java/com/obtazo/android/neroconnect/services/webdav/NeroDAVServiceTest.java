/*
 * Drives the /dav.svc share over loopback HTTP against a started background server, with a local
 * HttpServer acting as the registrar whose host and port come from preferences. A PUT writes a
 * file in a temporary folder. A COPY that names a destination device pushes the file body to the
 * registrar as a PUT under /proxy.svc/request. DELETE removes the file and answers "failure" when
 * repeated, and after that the same COPY gives 500. The server is stopped and awaited before the
 * controller is destroyed, and the registrar is stopped in finally.
 */
package com.obtazo.android.neroconnect.services.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.PreferenceManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.LoopbackHttp;
import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.IBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.TestBackgroundService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The /dav.svc share the registrar proxy uses: store, delete, and push a file to another device
 * through the registrar that the preferences name.
 */
@RunWith(AppTestRunner.class)
public class NeroDAVServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storesDeletesAndPushesFilesThroughTheRegistrarProxy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The registrar handler runs on the HttpServer's own threads, so a CopyOnWriteArrayList
        // lets the test thread read entries while pushes arrive.
        List<String> pushed = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress() when
        // the preferences are filled. Backlog 0 means the system default.
        HttpServer registrar = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        registrar.createContext("/", exchange -> {
            pushed.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends a 201 with an empty body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        registrar.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.libneroconnect_pref_registrarHost_key), "127.0.0.1")
                    .putString(app.getString(R.string.libneroconnect_pref_registrarPort_key),
                            String.valueOf(registrar.getAddress().getPort()))
                    .commit();
            int port = LoopbackHttp.freePort();
            ServiceController<TestBackgroundService> controller = TestBackgroundService.build();
            IBackgroundService service = TestBackgroundService.startServer(controller, port);
            // The absolute canonical path follows /dav.svc directly, so the share addresses files
            // by their full filesystem path.
            String file = tmp.getRoot().getCanonicalPath() + "/a.txt";

            assertEquals("done.", LoopbackHttp.send(port, "PUT", "/dav.svc" + file, "payload").text());
            assertEquals("payload", new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));

            // The push happens asynchronously, so this reply is not checked; the test waits until
            // the registrar handler has recorded a request.
            LoopbackHttp.send(port, "COPY", "/dav.svc" + file, null, "Destination", "/docs/a.txt",
                    "X-NC-DestinationDevice", "pc1");
            TestBackgroundService.await("pushed", () -> !pushed.isEmpty());
            // The proxied path contains the X-NC-DestinationDevice value pc1 followed by the
            // Destination header, and the recorded body is the file content.
            assertEquals("PUT /proxy.svc/request/343321sc/pc1/dav.svc/docs/a.txt payload", pushed.get(0));

            assertEquals("Success", LoopbackHttp.send(port, "DELETE", "/dav.svc" + file, null).text());
            assertFalse(new File(file).exists());
            // Deleting the now missing file is reported in the body text rather than by an
            // exception.
            assertEquals("failure", LoopbackHttp.send(port, "DELETE", "/dav.svc" + file, null).text());
            assertEquals(500, LoopbackHttp.send(port, "COPY", "/dav.svc" + file, null, "Destination", "/docs/a.txt",
                    "X-NC-DestinationDevice", "pc1").status);

            // Waiting for status 0 means the controller is destroyed only after the server reports
            // it has stopped.
            service.stopRestServer();
            TestBackgroundService.await("stopped", () -> service.getRestServerStatus() == 0);
            controller.destroy();
        } finally {
            // In finally, so the registrar is stopped even when an assertion above fails.
            registrar.stop(0);
        }
    }
}
