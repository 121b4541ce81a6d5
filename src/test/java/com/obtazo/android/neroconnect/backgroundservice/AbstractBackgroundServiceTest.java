/*
 * Drives the background service under Robolectric. The first test starts it and the HTTP server on
 * the USB interface at a chosen port, fetches the root page, stops the server and lets the unbound
 * service stop itself. The second toggles Wi-Fi through the service and sees a port-in-use failure
 * code. State is checked through broadcasts recorded by the shadow application and through the
 * IBackgroundService getters, with await idling the main looper between polls.
 */
package com.obtazo.android.neroconnect.backgroundservice;

import static com.obtazo.android.neroconnect.backgroundservice.TestBackgroundService.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.LoopbackHttp;
import com.obtazo.android.neroconnect.R;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(AppTestRunner.class)
public class AbstractBackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lists the actions of every intent the application has broadcast so far, in order. The list
     * accumulates over the test, so contains also matches broadcasts from earlier steps.
     */
    private List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void startsServesOnThePortPreferenceAndStopsWhenUnbound() throws Exception {
        int port = LoopbackHttp.freePort();
        ServiceController<TestBackgroundService> controller = TestBackgroundService.build();
        // startServer returns only once the status reads 4.
        IBackgroundService service = TestBackgroundService.startServer(controller, port);
        assertTrue(broadcasts().contains(AbstractBackgroundService.ACTION_SERVICE_STARTED));
        assertTrue(broadcasts().contains(AbstractBackgroundService.ACTION_SERVER_STARTED));
        // The interface mask reports only USB, the interface startServer used.
        assertEquals(AbstractBackgroundService.SERVICE_INTERFACE_USB, service.getCurrentInterfaceMask());

        LoopbackHttp.Response root = LoopbackHttp.send(port, "GET", "/", null);
        assertEquals(200, root.status);
        assertTrue(root.text(), root.text().contains("Available Services"));

        service.stopRestServer();
        // Status 0 is the stopped state.
        await("server stopped", () -> service.getRestServerStatus() == 0);
        assertTrue(broadcasts().contains(AbstractBackgroundService.ACTION_SERVER_STOPPED));
        // Once the server has stopped, nothing listens on the port and the connection is refused.
        assertThrows(ConnectException.class, () -> LoopbackHttp.send(port, "GET", "/", null));

        // the application turns USB autostart on, which keeps the service; without it the
        // unbound service stops itself
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.libneroconnect_pref_autoconnectUsb_key), false).commit();
        // onUnbind is called directly, standing in for the last client unbinding.
        controller.get().onUnbind(new Intent(AbstractBackgroundService.ACTION_START_SERVICE));
        // Advancing the main looper's clock by six seconds runs any work the service posted with a
        // delay up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(broadcasts().contains(AbstractBackgroundService.ACTION_SERVICE_STOPPED));
        // isStoppedBySelf is true only if the service called stopSelf.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void switchesWifiOffAndOnAndReportsABusyPort() throws Exception {
        // Wi-Fi on demand is turned on before the service starts, so enableHardware may switch
        // Wi-Fi.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.libneroconnect_pref_enableWiFiOnDemand_key), true).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        // The socket holds its port for the whole try block, so the server cannot bind it later.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServiceController<TestBackgroundService> controller = TestBackgroundService.build();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.libneroconnect_pref_httpPort_key),
                            String.valueOf(busy.getLocalPort())).commit();
            controller.create().startCommand(0, 1);
            IBackgroundService service = IBackgroundService.Stub.asInterface(
                    controller.get().onBind(new Intent(AbstractBackgroundService.ACTION_START_SERVICE)));
            // Status 0 here means initialized with no server running.
            await("initialized", () -> service.getRestServerStatus() == 0);

            service.enableHardware(AbstractBackgroundService.SERVICE_INTERFACE_WIFI, false);
            assertFalse(wifi.isWifiEnabled());
            service.enableHardware(AbstractBackgroundService.SERVICE_INTERFACE_WIFI, true);
            assertTrue(wifi.isWifiEnabled());

            // Plugs USB with a USB_STATE broadcast, and idle() delivers it to receivers on the
            // main looper before the server is started on USB.
            app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
            shadowOf(Looper.getMainLooper()).idle();
            service.startRestServer(AbstractBackgroundService.SERVICE_INTERFACE_USB);
            // A port in use is reported through getLastServerFailureCode, not as an exception from
            // startRestServer.
            await("port in use reported",
                    () -> service.getLastServerFailureCode() == AbstractBackgroundService.ERROR_PORT_IN_USE);
            // The service is destroyed before the busy socket closes at the end of the try block.
            controller.destroy();
        }
    }
}
