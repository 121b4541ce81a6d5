/*
 * Checks the PC-sync main screen under Robolectric against a local `PcPeer` that plays the PC. The
 * real `TransferService` is bound into the application singleton, and UPnP search is aimed at the
 * peer on loopback. The first test waits for the peer's row to appear and taps it twice: a wrong
 * passcode fails and the right one connects. It then answers the peer's commands and follows the
 * options menu. The other tests check that the products screen lists seven items, and that the
 * toggle starts and stops an HTTP server on a free loopback port.
 */
package com.obtazo.android.kwiksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.airborne.client.PcPeer;
import com.obtazo.airborne.client.network.TransferService;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;
import com.obtazo.android.kwiksync.entity.CustomServerInfo;

import org.cybergarage.upnp.UPnP;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: the PC-sync main screen lists the PC programs found and connects to one with the
 * passcode the user types, its menu opens the settings and the products screen, which lists the
 * products. */
@RunWith(com.obtazo.AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFoundPcConnectsWithItsPasscodeAndOpensSettings() throws Exception {
        WifiSyncApplication app = WifiSyncApplication.getInstance();
        // `setupService` runs the service's lifecycle, and its binder is registered below, so the
        // activity's `bindService` for this component receives this very instance.
        TransferService service = Robolectric.setupService(TransferService.class);
        // With false, unbinding does not call the connection's `onServiceDisconnected`.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TransferService.class), service.onBind(null));
        // The server list lives in the singleton, so rows from an earlier test would break the
        // count of exactly one below.
        app.getClientHolder().getServerList().clear();
        try (PcPeer peer = new PcPeer(305)) {
            // Search requests go to the peer's SSDP port on 127.0.0.1.
            UPnP.setSearchAddress("127.0.0.1", peer.ssdpPort());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ListView list = activity.findViewById(R.id.lv_server_list);

            // The list stays empty until this network state is reported, so the polling below only
            // starts after it.
            activity.onStateChanged(NetworkInfo.State.CONNECTED);
            // Polls at most 1000 times, 10 ms apart (about 10 s), and idles the main looper each
            // time so posted adapter updates run; it stops as soon as a row appears.
            for (int i = 0; i < 1000 && list.getAdapter().getCount() == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, list.getAdapter().getCount());
            // Robolectric creates no list children until the list is measured and laid out, and
            // `getChildAt(0)` would be null without these two calls.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            TextView title = list.getChildAt(0).findViewById(R.id.server_title);
            assertTrue(title.getText().length() > 0);

            // The first tap asks for the passcode; a wrong one fails (after the client's retries)
            // and leaves the row ready for another tap, which asks again; the right one connects.
            answerPasscode(list, "1357");
            // The 40 s limit leaves room for the client's retries before the error toast shows.
            PcPeer.await(() -> activity.getString(R.string.error_connect).equals(ShadowToast.getTextOfLatestToast()), 40000);
            // The row falls back to `NotConnected` after the failure, which is what lets the
            // second tap ask again.
            assertEquals(CustomServerInfo.ConnectStatus.NotConnected, ((CustomServerInfo) list.getAdapter().getItem(0)).getStatus());
            answerPasscode(list, PcPeer.PASSCODE);
            // `app.server` turns non-null once the right passcode is accepted.
            PcPeer.await(() -> app.server != null, 10000);
            // The PC's commands are answered now.
            peer.send(new TextMessage(1, "{\"cmd\":\"info\",\"version\":\"3.0\"}"));
            // `poll` removes each message it checks, so anything received before the info reply is
            // dropped while waiting.
            PcPeer.await(() -> peer.received.poll() instanceof TextMessage m && m.getText().contains("\"ret\":\"info\""), 10000);
            peer.send(new TextMessage(2, "{\"cmd\":\"browse\",\"id\":5,\"type\":\"photo\",\"filter\":{}}"));
            // A browse command is answered with a transfer request rather than a text reply.
            PcPeer.await(() -> peer.received.poll() instanceof TransferRequestMessage, 10000);
            // Removing the server list drops the connection, and `app.server` goes back to null.
            app.getClient().RemoveServerList();
            PcPeer.await(() -> app.server == null, 10000);

            // Menu item 1 is settings and item 2 opens the products screen.
            assertEquals(activity.getString(R.string.action_settings),
                    shadowOf(activity).getOptionsMenu().findItem(1).getTitle().toString());
            shadowOf(activity).clickMenuItem(1);
            // `getNextStartedActivity` takes the recorded intent off the queue, so the next check
            // sees only the start made by the second click.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
            shadowOf(activity).clickMenuItem(2);
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ExploreNeroProductsActivity.class.getName(), next.getComponent().getClassName());
            // Discovery is stopped and the activity destroyed inside the `try`, so the activity
            // unbinds before `finally` destroys the service.
            app.getClient().StopDiscovery();
            controller.pause().stop().destroy();
        } finally {
            service.onDestroy();
        }
    }

    /**
     * Taps row 0 and waits up to 10 s for a dialog other than the one shown before. The check is
     * by identity, so a dialog left from the previous tap is not taken for the new one. It then
     * types the passcode into the dialog's `EditText` view and presses OK. The list must already
     * be laid out so that child 0 exists.
     */
    private static void answerPasscode(ListView list, String passcode) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(list.getChildAt(0), 0, 0);
        PcPeer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(question).getView()).setText(passcode);
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void exploreProductsShowsTheProductList() {
        ExploreNeroProductsActivity activity = Robolectric.buildActivity(ExploreNeroProductsActivity.class).setup().get();
        // Idling lets the fragment transaction commit, so `R.id.container` holds a fragment with a
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView products = shown.getView().findViewById(R.id.recyclerView);
        assertEquals(7, products.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.common_nero_products), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void toggleStartsAndStopsThePcServers() throws Exception {
        int port;
        // Binding port 0 yields a free port. The socket closes at the end of the block so the HTTP
        // server can bind that port.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        com.obtazo.android.kwiksync.server.WTHttpServer.setPort(port);
        shadowOf(WifiSyncApplication.getInstance()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        android.widget.CompoundButton toggle = controller.get().findViewById(R.id.btn_toggle);
        java.net.URL description = new java.net.URL("http://127.0.0.1:" + port + "/");
        try {
            // Checking the toggle starts the server; the description it serves must contain a
            // `<modelName>` element.
            toggle.setChecked(true);
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) description.openConnection();
            String xml = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("<modelName>"));
        } finally {
            // In `finally`, so the server is stopped even if the read or the assertion fails.
            toggle.setChecked(false);
        }
        try {
            // Once the toggle is off the connection must be refused: `ConnectException` is the
            // passing case, and any answer reaches `fail`.
            description.openConnection().getInputStream().close();
            org.junit.Assert.fail("the HTTP server still answers after the toggle is off");
        } catch (java.net.ConnectException expected) {
        }
        controller.pause().stop().destroy();
    }
}
