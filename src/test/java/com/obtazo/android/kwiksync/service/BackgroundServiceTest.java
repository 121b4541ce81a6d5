/*
 * Stores a free port in the HTTP port preference, checks that the start action resolves to
 * BackgroundService, then starts the service through a ServiceController and drives it through its
 * binder interface. The REST server status is polled with await: 0 once initialized, 4 after
 * starting on the USB interface, and 0 again after stopping. While it is serving, the root listing
 * and a WebDAV PROPFIND on the chosen port are checked.
 */
package com.obtazo.android.kwiksync.service;

import static com.obtazo.android.neroconnect.backgroundservice.TestBackgroundService.await;
import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's remote-access service, started by its action as the main screens start it: it
 * registers the RPC services and serves them over HTTP on the port preference.
 */
@RunWith(AppTestRunner.class)
public class BackgroundServiceTest {

    @Test
    public void startedByItsActionItServesTheRegisteredServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = LoopbackHttp.freePort();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.libneroconnect_pref_httpPort_key), String.valueOf(port)).commit();

        Intent start = new Intent(AbstractBackgroundService.ACTION_START_SERVICE)
                .addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // Resolving the intent shows that the manifest maps the action, with the package name as
        // category, to this service.
        assertEquals(BackgroundService.class.getName(),
                app.getPackageManager().resolveService(start, 0).serviceInfo.name);

        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class, start);
        controller.create().startCommand(0, 1);
        // Runs the main-looper work queued by create and startCommand before binding.
        shadowOf(Looper.getMainLooper()).idle();
        IBackgroundService service = IBackgroundService.Stub.asInterface(controller.get().onBind(start));
        await("initialized", () -> service.getRestServerStatus() == 0);

        // The USB state broadcast marks the cable as connected, and idling the looper delivers it
        // before the USB start is requested.
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        shadowOf(Looper.getMainLooper()).idle();
        service.startRestServer(AbstractBackgroundService.SERVICE_INTERFACE_USB);
        await("serving", () -> service.getRestServerStatus() == 4);

        String services = LoopbackHttp.send(port, "GET", "/", null).text();
        for (String name : new String[] { "ContentProviderService", "FileService", "MediaService", "PlatformService" }) {
            assertTrue(services, services.contains(name));
        }
        // 207 is WebDAV's multi-status answer; Depth 0 asks about the collection itself only.
        assertEquals(207, LoopbackHttp.send(port, "PROPFIND", "/webdav/", null, "Depth", "0").status);

        service.stopRestServer();
        await("stopped", () -> service.getRestServerStatus() == 0);
        controller.destroy();
    }
}
