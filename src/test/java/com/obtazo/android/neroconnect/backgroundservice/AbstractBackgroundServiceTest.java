package com.obtazo.android.neroconnect.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.LoopbackHttp;
import com.obtazo.android.neroconnect.R;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(AppTestRunner.class)
public class AbstractBackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void startsServesOnThePortPreferenceAndStopsWhenUnbound() throws Exception {
        int port = LoopbackHttp.freePort();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.libneroconnect_pref_httpPort_key), String.valueOf(port)).commit();

        ServiceController<TestBackgroundService> controller = Robolectric.buildService(TestBackgroundService.class);
        controller.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts().contains(AbstractBackgroundService.ACTION_SERVICE_STARTED));

        Intent bindIntent = new Intent(AbstractBackgroundService.ACTION_START_SERVICE);
        IBackgroundService service = IBackgroundService.Stub.asInterface(controller.get().onBind(bindIntent));
        await("initialized", () -> service.getRestServerStatus() == 0);

        // USB gets plugged, then the server is started on the USB interface
        app.sendBroadcast(new Intent("android.hardware.action.USB_STATE").putExtra("connected", true));
        shadowOf(Looper.getMainLooper()).idle();
        service.startRestServer(AbstractBackgroundService.SERVICE_INTERFACE_USB);
        await("server waiting for connections", () -> service.getRestServerStatus() == 4);
        assertTrue(broadcasts().contains(AbstractBackgroundService.ACTION_SERVER_STARTED));
        assertEquals(AbstractBackgroundService.SERVICE_INTERFACE_USB, service.getCurrentInterfaceMask());

        LoopbackHttp.Response root = LoopbackHttp.send(port, "GET", "/", null);
        assertEquals(200, root.status);
        assertTrue(root.text(), root.text().contains("Available Services"));

        service.stopRestServer();
        await("server stopped", () -> service.getRestServerStatus() == 0);
        assertTrue(broadcasts().contains(AbstractBackgroundService.ACTION_SERVER_STOPPED));
        assertThrows(java.net.ConnectException.class, () -> LoopbackHttp.send(port, "GET", "/", null));

        controller.get().onUnbind(bindIntent);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(broadcasts().contains(AbstractBackgroundService.ACTION_SERVICE_STOPPED));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
