/*
 * Extends AbstractBackgroundService with the three services the server needs, and offers static
 * helpers that tests share. build returns an uncreated controller. startServer writes the port
 * preference, creates, starts and binds the service, waits for status 0, plugs USB, starts the
 * server on USB and waits for status 4. await is the polling loop used throughout, running the
 * main looper between checks so posted work and broadcasts are handled.
 */
package com.obtazo.android.neroconnect.backgroundservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.neroconnect.services.contentproviderservice.ContentProviderService;
import com.obtazo.android.neroconnect.services.webdav.NeroDAVService;
import com.obtazo.android.neroconnect.services.webdav.WebDAVService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test fixture: the background service with the services the server needs to initialize and the
 * WebDAV shares, registered as the app's BackgroundService registers them.
 */
public class TestBackgroundService extends AbstractBackgroundService {
    @Override
    public void onCreate() {
        super.onCreate();
        // Registering in onCreate puts the services in place before any start or bind request
        // reaches the service.
        registerService(new ContentProviderService(this));
        registerService(new NeroDAVService(this));
        registerService(new WebDAVService(this));
    }

    /**
     * Checks the condition first, then fails with "timed out waiting for" plus the given name once
     * fifteen seconds have passed. Otherwise it idles the main looper and sleeps 20 ms before
     * checking again. An exception thrown by the condition ends the wait at once.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Creates and starts the service, binds it, plugs USB and starts the HTTP server on the USB
     * interface at the given port, as the app's main screen does.
     */
    public static IBackgroundService startServer(ServiceController<TestBackgroundService> controller, int port)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port is written before the service is created, so it is in place whenever the
        // service reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.libneroconnect_pref_httpPort_key), String.valueOf(port)).commit();
        // Needs an uncreated controller, such as one from build, because create is called here.
        controller.create().startCommand(0, 1);
        // Runs the work posted by onCreate and onStartCommand before the service is bound.
        shadowOf(Looper.getMainLooper()).idle();
        IBackgroundService service = IBackgroundService.Stub.asInterface(
                controller.get().onBind(new Intent(AbstractBackgroundService.ACTION_START_SERVICE)));
        await("initialized", () -> service.getRestServerStatus() == 0);
        // A USB_STATE broadcast with connected set to true stands in for plugging USB. The idle
        // that follows delivers it.
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        shadowOf(Looper.getMainLooper()).idle();
        service.startRestServer(AbstractBackgroundService.SERVICE_INTERFACE_USB);
        // Status 4 is the state the tests treat as waiting for connections.
        await("server waiting for connections", () -> service.getRestServerStatus() == 4);
        return service;
    }

    public static ServiceController<TestBackgroundService> build() {
        return Robolectric.buildService(TestBackgroundService.class);
    }
}
