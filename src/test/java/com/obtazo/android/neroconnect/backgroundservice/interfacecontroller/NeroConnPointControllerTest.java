/*
 * Stands up a JDK HttpServer on loopback as a fake registrar. It logs each request as "METHOD path
 * body" and answers with a status-OK XML envelope, adding login, add, register or list data chosen
 * by path prefix. The first test points the preferences at it, starts the server on the
 * NeroConnect interface, and checks the first four requests in order. It then stops the server and
 * waits for logout and unregister. The second test builds the controller directly and calls
 * disableInterface and then onCleanup at once, passing if neither call throws.
 */
package com.obtazo.android.neroconnect.backgroundservice.interfacecontroller;

import static com.obtazo.android.neroconnect.backgroundservice.TestBackgroundService.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.LoopbackHttp;
import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.IBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.TestBackgroundService;
import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The NeroConnect interface: the device logs in at the registrar that the preferences name,
 * adds and registers itself, lists the devices, and unregisters and logs out when stopped.
 */
@RunWith(AppTestRunner.class)
public class NeroConnPointControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The registrar's handler adds entries from the server's own thread while the test reads them,
     * which is why a CopyOnWriteArrayList is used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer registrar;

    /**
     * stop(0) shuts the registrar down without waiting for open exchanges. The field stays null in
     * the test that never starts a registrar.
     */
    @After
    public void tearDown() {
        if (registrar != null) {
            registrar.stop(0);
        }
    }

    private void startRegistrar() throws Exception {
        // Port 0 picks a free port, which is later read back through getAddress(). Backlog 0
        // leaves the queue length to the system.
        registrar = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" receives every path, so every request is logged.
        registrar.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The whole request body is read before answering and becomes part of the log entry.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + path + " " + body);
            // Paths without a case of their own, such as logout and unregister, get the envelope
            // with no data.
            String data = "";
            if (path.startsWith("/user/login/")) {
                data = "<data><nickname>neo</nickname></data>";
            } else if (path.startsWith("/ncdvc/add/")) {
                data = "<data><ust1><token>t1</token></ust1><ust2><token>t2</token></ust2></data>";
            } else if (path.startsWith("/ncdvc/register/")) {
                data = "<data><expire>300</expire></data>";
            } else if (path.startsWith("/ncdvc/list/")) {
                data = "<data><devices><item><deviceid>pc1</deviceid><devicename>PC</devicename></item></devices></data>";
            }
            byte[] answer = ("<?xml version=\"1.0\"?><response><status>OK</status>" + data + "</response>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            // The known length makes the server send Content-Length rather than chunked framing.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        registrar.start();
    }

    /**
     * Each entry starts with the method, so a prefix such as "POST /user/logout/" checks method
     * and path together.
     */
    private boolean seen(String prefix) {
        return requests.stream().anyMatch(r -> r.startsWith(prefix));
    }

    @Test
    public void registersAtThePreferredRegistrarAndUnregistersOnStop() throws Exception {
        startRegistrar();
        // The device's own HTTP port and the registrar's host, port, credentials and SSL setting
        // are all written before the service is created. SSL off matches the plain-HTTP fake
        // registrar.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.libneroconnect_pref_httpPort_key),
                        String.valueOf(LoopbackHttp.freePort()))
                .putString(app.getString(R.string.libneroconnect_pref_registrarHost_key), "127.0.0.1")
                .putString(app.getString(R.string.libneroconnect_pref_registrarPort_key),
                        String.valueOf(registrar.getAddress().getPort()))
                .putBoolean(app.getString(R.string.libneroconnect_pref_neroConnectSsl_key), false)
                .putString(app.getString(R.string.libneroconnect_pref_registrarUsername_key), "neo")
                .putString(app.getString(R.string.libneroconnect_pref_registrarPassword_key), "secret")
                .commit();

        ServiceController<TestBackgroundService> controller = TestBackgroundService.build();
        controller.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        IBackgroundService service = IBackgroundService.Stub.asInterface(
                controller.get().onBind(new Intent(AbstractBackgroundService.ACTION_START_SERVICE)));
        await("initialized", () -> service.getRestServerStatus() == 0);

        // The NeroConnect interface is started without any USB broadcast, unlike startServer.
        service.startRestServer(AbstractBackgroundService.SERVICE_INTERFACE_NEROCONNECT);
        await("registered and serving", () -> service.getRestServerStatus() == 4);

        String deviceId = NCUtils.getDeviceId(app);
        // Entries 0 to 3 must be login, add, register and list in that order. The space after
        // "/user/login/" and "/ncdvc/add/" means the path ends there, since the log puts a space
        // between path and body.
        assertTrue(requests.toString(), requests.get(0).startsWith("POST /user/login/ "));
        assertTrue(requests.get(0), requests.get(0).contains("<nickname>neo</nickname>"));
        assertTrue(requests.get(0), requests.get(0).contains("<password>secret</password>"));
        assertTrue(requests.toString(), requests.get(1).startsWith("POST /ncdvc/add/ "));
        // The register path carries the device id that NCUtils reports for the app.
        assertTrue(requests.toString(), requests.get(2).startsWith("POST /ncdvc/register/" + deviceId));
        assertTrue(requests.toString(), requests.get(3).startsWith("GET /ncdvc/list/routelist/servicelist"));

        service.stopRestServer();
        // Waits for logout first, then checks that an unregister for this device appears anywhere
        // in the log, not at a given position.
        await("unregistered", () -> seen("POST /user/logout/"));
        assertTrue(requests.toString(), seen("POST /ncdvc/unregister/" + deviceId));
        await("server stopped", () -> service.getRestServerStatus() == 0);
        controller.destroy();
    }

    @Test
    public void disableRightAfterConstructionFindsTheHandler() throws Exception {
        ServiceController<TestBackgroundService> controller = TestBackgroundService.build();
        // The controller gets a created service and null for its other three arguments.
        NeroConnPointController nc = new NeroConnPointController(controller.create().get(), null, null, null);
        nc.disableInterface();
        nc.onCleanup();
        controller.destroy();
    }
}
