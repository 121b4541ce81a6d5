package com.obtazo.android.kwiksync.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;
import com.obtazo.airborne.client.PcPeer;
import com.obtazo.airborne.client.network.TransferService;
import com.obtazo.airborne.client.util.ABConnectReceiver;
import com.obtazo.airborne.client.util.ABDiscoveryReceiver;
import com.obtazo.airborne.client.util.IABConnectNotify;
import com.obtazo.airborne.client.util.IABDiscoveryNotify;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.entity.CustomServerInfo;

import org.cybergarage.upnp.UPnP;
import org.robolectric.Robolectric;

/**
 * Test fixture: the app's own airborne client connected to a PC peer on 127.0.0.1, with the
 * server recorded as the app's current one, as the main screen leaves it after a connect.
 */
class AppConnection implements IABDiscoveryNotify, IABConnectNotify, AutoCloseable {

    final WifiSyncApplication app = WifiSyncApplication.getInstance();
    final IABClient client = app.getClient();
    final PcPeer peer;
    final ABServerInfo server;
    private final TransferService service = Robolectric.setupService(TransferService.class);
    private final ABDiscoveryReceiver discovery = new ABDiscoveryReceiver(app.getAppId(), this);
    private final ABConnectReceiver connection = new ABConnectReceiver(app.getAppId(), this);
    private volatile boolean disconnected;

    AppConnection() throws Exception {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TransferService.class), service.onBind(null));
        discovery.register(app);
        connection.register(app);
        peer = new PcPeer(app.getAppId());
        UPnP.setSearchAddress("127.0.0.1", peer.ssdpPort());
        app.getClientHolder().getServerList().clear();
        client.StartDiscovery();
        ABServerInfo found = null;
        for (int i = 0; i < 500 && found == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            found = app.getClientHolder().getServerList().isEmpty() ? null : app.getClientHolder().getServerList().get(0);
        }
        server = found;
        client.SetPasscode(server.getId(), PcPeer.PASSCODE);
        client.Connect(server.getId());
        for (int i = 0; i < 500 && !client.IsConnected(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        app.server = new CustomServerInfo(server, CustomServerInfo.ConnectStatus.Connected);
    }

    @Override
    public void close() throws Exception {
        app.server = null;
        discovery.unregister(app);
        // As the main screen does when Wi-Fi goes: forget the servers (and the connection), stop;
        // the client is the app's, so the next test needs it fully disconnected, also when the
        // test disconnected it itself: the teardown still uses the transfer service destroyed below.
        client.RemoveServerList();
        // Forgets the passcode too: the main screen's test asks the user for it as a new user.
        client.SetPasscode(server.getId(), null);
        for (int i = 0; i < 250 && !disconnected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        connection.unregister(app);
        client.StopDiscovery();
        peer.close();
        service.onDestroy();
    }

    @Override
    public void onDisconnect(int serverId) {
        disconnected = true;
    }

    @Override
    public void onConnect(int serverId) {
    }

    @Override
    public void onConnectError(int serverId) {
    }

    @Override
    public void onAuthenticationNeeded(int serverId) {
    }

    @Override
    public void onHeartBeatTimeout(int serverId) {
    }

    @Override
    public void onServer(ABServerInfo server) {
    }

    @Override
    public void onServerLost(int id) {
    }

    @Override
    public void onInCapabilityServer(ABServerInfo server) {
    }
}
