package com.obtazo.android.kwiksync.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import com.obtazo.AppTestRunner;
import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;
import com.obtazo.airborne.client.PcPeer;
import com.obtazo.airborne.client.network.TransferService;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.util.ABDiscoveryReceiver;
import com.obtazo.airborne.client.util.IABDiscoveryNotify;
import com.obtazo.android.kwiksync.R;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.entity.CustomServerInfo;
import com.obtazo.android.kwiksync.exception.WifiSyncException;

import org.cybergarage.upnp.UPnP;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/**
 * A file pushed by the PC is stored in the public media folder of its type, and the PC is told
 * where; a target outside that folder and an unreadable description are refused, with the texts
 * the user sees for them.
 */
@RunWith(AppTestRunner.class)
public class FileServerTest {

    @Test
    public void fileFromPcIsStoredAndConfirmed() throws Exception {
        WifiSyncApplication app = WifiSyncApplication.getInstance();
        TransferService service = Robolectric.setupService(TransferService.class);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TransferService.class), service.onBind(null));
        IABClient client = app.getClient();
        // The main screen's part: listing the servers that discovery reports.
        IABDiscoveryNotify listing = new IABDiscoveryNotify() {
            @Override
            public void onServer(ABServerInfo server) {
            }

            @Override
            public void onServerLost(int id) {
            }

            @Override
            public void onInCapabilityServer(ABServerInfo server) {
            }
        };
        ABDiscoveryReceiver discovery = new ABDiscoveryReceiver(app.getAppId(), listing);
        discovery.register(app);
        try (PcPeer peer = new PcPeer(app.getAppId())) {
            UPnP.setSearchAddress("127.0.0.1", peer.ssdpPort());
            app.getClientHolder().getServerList().clear();
            client.StartDiscovery();
            ABServerInfo server = null;
            for (int i = 0; i < 500 && server == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                server = app.getClientHolder().getServerList().isEmpty() ? null : app.getClientHolder().getServerList().get(0);
            }
            client.SetPasscode(server.getId(), PcPeer.PASSCODE);
            client.Connect(server.getId());
            for (int i = 0; i < 500 && !client.IsConnected(); i++) {
                Thread.sleep(20);
            }
            app.server = new CustomServerInfo(server, CustomServerInfo.ConnectStatus.Connected);

            FileServer files = new FileServer();
            files.createFile(app, server.getId(), 7, "a.jpg", "{\"name\":\"a.jpg\",\"mime_type\":\"image/jpeg\"}", 4);
            files.copyData2File(app, server.getId(), 7, 0, 4, "abcd".getBytes());

            File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "WiFi+Transfer File Storage/a.jpg");
            assertEquals("abcd", new String(Files.readAllBytes(stored.toPath())));
            JSONObject answer = new JSONObject(((TextMessage) peer.next(MessageType.TEXT, 5000)).getText());
            assertEquals("transfer_data", answer.getString("ret"));
            assertEquals(7, answer.getInt("tid"));
            assertEquals("success", answer.getString("result"));
            assertEquals(stored.getPath(), answer.getString("target_path"));

            try {
                files.createFile(app, server.getId(), 8, "x", "{\"name\":\"x.jpg\",\"path\":\"../..\",\"mime_type\":\"image/jpeg\"}", 1);
                fail("a target outside the media folder was accepted");
            } catch (WifiSyncException e) {
                assertEquals("invalid target path", e.getMessage());
                // What the user is shown for it.
                assertEquals(app.getString(R.string.failed_access_files), e.toString());
            }
            try {
                files.createFile(app, server.getId(), 9, "y", "not json", 1);
                fail("an unreadable file description was accepted");
            } catch (WifiSyncException e) {
                assertEquals(app.getString(R.string.failed_transfer_files), e.toString());
            }
        } finally {
            app.server = null;
            discovery.unregister(app);
            if (client.IsConnected()) {
                client.Disconnect();
            }
            client.StopDiscovery();
            service.onDestroy();
        }
    }
}
