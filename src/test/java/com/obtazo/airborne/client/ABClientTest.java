package com.obtazo.airborne.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.provider.Settings;

import com.obtazo.AppTestRunner;
import com.obtazo.airborne.client.network.SecurityProvider;
import com.obtazo.airborne.client.network.TransferService;
import com.obtazo.airborne.client.network.message.HashType;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.network.message.TransferAckMessage;
import com.obtazo.airborne.client.network.message.TransferCancelMessage;
import com.obtazo.airborne.client.network.message.TransferDataMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;
import com.obtazo.airborne.client.util.ABConnectReceiver;
import com.obtazo.airborne.client.util.ABDiscoveryReceiver;
import com.obtazo.airborne.client.util.ABMessageReceiver;
import com.obtazo.airborne.client.util.ClientHolder;
import com.obtazo.airborne.client.util.IABConnectNotify;
import com.obtazo.airborne.client.util.IABDiscoveryNotify;
import com.obtazo.airborne.client.util.IABMessageNotify;

import org.cybergarage.upnp.UPnP;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The airborne client against a PC peer on 127.0.0.1: discovery, authenticated connect, text
 * messages, transfers both ways, cancel and the heartbeat timeout.
 */
@RunWith(AppTestRunner.class)
public class ABClientTest implements IABDiscoveryNotify, IABConnectNotify, IABMessageNotify {

    /**
     * The application id the client is created with. The receivers and the ClientHolder are looked
     * up with it too.
     */
    private static final int APP_ID = 305;
    /**
     * Replaces the android_id that AppTestRunner seeds. The client id the peer receives in HELLO
     * is checked against the SHA-1 of this value.
     */
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /**
     * Callback records such as "connect 3". The awaits compare exact strings, so the formats built
     * in the callbacks below and in the tests must match character for character.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final List<ABServerInfo> servers = new CopyOnWriteArrayList<ABServerInfo>();
    private final List<byte[]> data = new CopyOnWriteArrayList<byte[]>();
    private Application app;
    private PcPeer peer;
    private IABClient client;
    private TransferService service;
    private ABDiscoveryReceiver discoveryReceiver;
    private ABConnectReceiver connectReceiver;
    private ABMessageReceiver messageReceiver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        service = Robolectric.setupService(TransferService.class);
        // As on a device: unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binding to TransferService yields this service's own binder, so the client talks to the
        // instance that tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TransferService.class), service.onBind(null));
        // The holder is fetched by app id and not per test, so servers left over from an earlier
        // test are cleared first.
        ClientHolder.getInstance(APP_ID, app).getServerList().clear();
        discoveryReceiver = new ABDiscoveryReceiver(APP_ID, this);
        discoveryReceiver.register(app);
        connectReceiver = new ABConnectReceiver(APP_ID, this);
        connectReceiver.register(app);
        messageReceiver = new ABMessageReceiver(this);
        messageReceiver.register(app);
    }

    @After
    public void tearDown() throws Exception {
        // client and peer are still null if a test failed before creating them. Disconnect is
        // called only while a connection is up.
        if (client != null) {
            if (client.IsConnected()) {
                client.Disconnect();
            }
            client.StopDiscovery();
        }
        if (peer != null) {
            peer.close();
        }
        discoveryReceiver.unregister(app);
        connectReceiver.unregister(app);
        messageReceiver.unregister(app);
        service.onDestroy();
    }

    /**
     * peerAppIds gives the app ids advertised by the PcPeer's devices, one device each. The method
     * returns the id of the first server reported, after its onConnect has arrived.
     */
    private int connect(int... peerAppIds) throws Exception {
        peer = new PcPeer(peerAppIds);
        UPnP.setSearchAddress("127.0.0.1", peer.ssdpPort());
        client = ABClientFactory.CreateClient(APP_ID, app);
        client.StartDiscovery();
        // Waits up to ten seconds for discovery. servers.get(0) is the one used, which the next
        // test checks is the only one.
        PcPeer.await(() -> !servers.isEmpty(), 10000);
        int id = servers.get(0).getId();
        client.SetPasscode(id, PcPeer.PASSCODE);
        client.Connect(id);
        // Connect returns before the connection is made; success is known only when onConnect
        // records "connect id".
        PcPeer.await(() -> events.contains("connect " + id), 10000);
        return id;
    }

    @Test
    public void discoversOnlyItsAppAndConnectsWithAuthentication() throws Exception {
        // With devices for apps 999 and 305, the peer is asked for two configurations, yet only
        // the one for 305 is reported.
        int id = connect(999, APP_ID);

        // Both devices were asked for their configuration; the one of app 999 was refused.
        assertEquals(2, peer.configRequests.get());
        assertEquals(1, servers.size());
        ABServerInfo server = servers.get(0);
        assertEquals("PC 1", server.getInstanceName());
        assertEquals("127.0.0.1", server.getHost());
        assertEquals(1, ClientHolder.getInstance(APP_ID, app).getServerList().size());
        assertTrue(ClientHolder.getInstance(APP_ID, app).getServer(id).isConnected());
        assertTrue(client.IsConnected());
        // The client greets with its id: the hex SHA-1 of ANDROID_ID.
        assertNotNull(peer.next(MessageType.HELLO, 5000));
        // The peer must have received the hex SHA-1 of the ANDROID_ID bytes as the client id.
        assertEquals(SecurityProvider.bytesToHex(MessageDigest.getInstance("SHA-1").digest(ANDROID_ID.getBytes())),
                peer.clientId);
    }

    @Test
    public void textMessagesBothWays() throws Exception {
        int id = connect(APP_ID);

        // Phone to PC: the TEXT message carries the server id as its id and the JSON text
        // unchanged.
        client.SendText(id, "{\"ret\":\"info\",\"code\":0}");
        TextMessage toPc = (TextMessage) peer.next(MessageType.TEXT, 5000);
        assertEquals(id, toPc.getId());
        assertEquals("{\"ret\":\"info\",\"code\":0}", toPc.getText());

        // PC to phone with session 5: onTextMessage reports the server id, the session id and the
        // text.
        peer.send(new TextMessage(5, "{\"cmd\":\"info\",\"version\":\"3.0\"}"));
        PcPeer.await(() -> events.contains("text " + id + " 5 {\"cmd\":\"info\",\"version\":\"3.0\"}"), 5000);
    }

    @Test
    public void pcQuittingDisconnects() throws Exception {
        int id = connect(APP_ID);

        // Dropping the peer's connection must be reported as a disconnect and must clear the
        // connected state in both the client and the holder.
        peer.dropClient();
        PcPeer.await(() -> events.contains("disconnect " + id), 5000);
        assertFalse(client.IsConnected());
        assertFalse(ClientHolder.getInstance(APP_ID, app).getServer(id).isConnected());
    }

    @Test
    public void fileToPcWithProgress() throws Exception {
        connect(APP_ID);
        // Seed 1 gives the same 100000 bytes on every run.
        byte[] content = new byte[100000];
        new Random(1).nextBytes(content);
        File file = File.createTempFile("send", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }

        client.SetTransferSize(content.length);
        int tid = client.StartTransfer(file.getPath(), "{\"name\":\"a.bin\"}");
        // The request carries the transfer id as its cookie, the file's own name (not the name in
        // the JSON), the JSON as its mime type, and the size set just before.
        TransferRequestMessage req = (TransferRequestMessage) peer.next(MessageType.TRANSFER_REQ, 5000);
        assertEquals(tid, req.getCookie());
        assertEquals(file.getName(), req.getName());
        assertEquals("{\"name\":\"a.bin\"}", req.getMimeType());
        assertEquals(content.length, req.getSize());

        // Accepting at offset 0 lets data flow. The chunks must arrive in order, each offset equal
        // to the bytes received so far: the first at 0, the next at the first chunk's length, and
        // so on, until all 100000 bytes are in.
        peer.send(new TransferAckMessage(true, tid, 0));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        while (got.size() < content.length) {
            TransferDataMessage chunk = (TransferDataMessage) peer.next(MessageType.TRANSFER_DATA, 5000);
            assertEquals(tid, chunk.getCookie());
            assertEquals(got.size(), chunk.getOffset());
            got.write(chunk.getData());
        }
        assertArrayEquals(content, got.toByteArray());
        // The progress record has no server or transfer id. A final report of min 0 and progress
        // equal to max 100000 shows that the whole file was sent.
        PcPeer.await(() -> events.contains("progress 0 " + content.length + " " + content.length), 5000);
        file.delete();
    }

    @Test
    public void fileFromPc() throws Exception {
        int id = connect(APP_ID);

        // An incoming 4-byte request with cookie 7 and no hash. The phone reports it, then accepts
        // it with an acknowledged ack for cookie 7.
        peer.send(new TransferRequestMessage("a.jpg", "{\"name\":\"a.jpg\"}", 4, HashType.NONE, null, 7));
        PcPeer.await(() -> events.contains("request " + id + " 7 a.jpg {\"name\":\"a.jpg\"} 4"), 5000);
        client.SendTransferAck(true, 7, 0);
        TransferAckMessage ack = (TransferAckMessage) peer.next(MessageType.TRANSFER_ACK, 5000);
        assertEquals(7, ack.getCookie());
        assertTrue(ack.isAcknowledged());

        // One chunk at offset 0 reaches onTransferData with size 4 and exactly these bytes.
        peer.send(new TransferDataMessage(7, 0, "abcd".getBytes()));
        PcPeer.await(() -> events.contains("data " + id + " 7 0 4"), 5000);
        assertArrayEquals("abcd".getBytes(), data.get(0));
    }

    @Test
    public void cancelledTransfersSendNoData() throws Exception {
        connect(APP_ID);
        byte[] content = new byte[200000];

        // Cancelled on the phone before the PC accepts.
        int first = client.StartTransfer(content, "{}");
        // Cancelled on the phone while the request is pending: the PC's late ack must lead to no
        // data, and next returning null after 1.5 seconds shows that none came.
        assertEquals(first, ((TransferRequestMessage) peer.next(MessageType.TRANSFER_REQ, 5000)).getCookie());
        client.CancelTransfer();
        peer.send(new TransferAckMessage(true, first, 0));
        assertNull(peer.next(MessageType.TRANSFER_DATA, 1500));

        // Cancelled by the PC instead of accepted: it must leave the queue, or it blocks the next one.
        int second = client.StartTransfer(content, "{}");
        assertEquals(second, ((TransferRequestMessage) peer.next(MessageType.TRANSFER_REQ, 5000)).getCookie());
        peer.send(new TransferCancelMessage(second));

        // The third transfer shows the queue moved on: its request, its ack and its single 3-byte
        // chunk all go through.
        int third = client.StartTransfer("xyz".getBytes(), "{}");
        assertEquals(third, ((TransferRequestMessage) peer.next(MessageType.TRANSFER_REQ, 5000)).getCookie());
        peer.send(new TransferAckMessage(true, third, 0));
        TransferDataMessage chunk = (TransferDataMessage) peer.next(MessageType.TRANSFER_DATA, 5000);
        assertEquals(third, chunk.getCookie());
        assertArrayEquals("xyz".getBytes(), chunk.getData());
    }

    @Test
    public void silentPcTimesOutAndIsRemoved() throws Exception {
        peer = null;
        client = null;
        int id;
        {
            PcPeer p = new PcPeer(APP_ID);
            // The peer never answers HELLO, so the heartbeat set below runs out and
            // onHeartBeatTimeout must fire within the 15-second wait.
            p.answerHello = false;
            peer = p;
            UPnP.setSearchAddress("127.0.0.1", p.ssdpPort());
            client = ABClientFactory.CreateClient(APP_ID, app);
            client.SetHeartBeat(1);
            client.StartDiscovery();
            PcPeer.await(() -> !servers.isEmpty(), 10000);
            id = servers.get(0).getId();
            client.SetPasscode(id, PcPeer.PASSCODE);
            client.Connect(id);
        }
        PcPeer.await(() -> events.contains("heartbeat " + id), 15000);
        // What the app does on a timeout: drop the server, which is then reported lost.
        client.RemoveServer(id);
        PcPeer.await(() -> events.contains("lost " + id), 5000);
        assertTrue(ClientHolder.getInstance(APP_ID, app).getServerList().isEmpty());
    }


    @Override
    public void onServer(ABServerInfo server) {
        // Servers are kept in discovery order, and the tests use the first one.
        servers.add(server);
    }

    @Override
    public void onServerLost(int id) {
        events.add("lost " + id);
    }

    @Override
    public void onInCapabilityServer(ABServerInfo server) {
    }

    @Override
    public void onConnect(int serverId) {
        events.add("connect " + serverId);
    }

    @Override
    public void onDisconnect(int serverId) {
        events.add("disconnect " + serverId);
    }

    @Override
    public void onConnectError(int serverId) {
        events.add("error " + serverId);
    }

    @Override
    public void onAuthenticationNeeded(int serverId) {
        events.add("auth " + serverId);
    }

    @Override
    public void onHeartBeatTimeout(int serverId) {
        events.add("heartbeat " + serverId);
    }

    @Override
    public void onTextMessage(int serverId, int sessionId, String message) {
        events.add("text " + serverId + " " + sessionId + " " + message);
    }

    @Override
    public void onProgressMessage(int serverId, int transferId, long min, long max, long progress) {
        // Only min, max and progress are recorded, so the awaits match on these values alone.
        events.add("progress " + min + " " + max + " " + progress);
    }

    @Override
    public void onApplicationStarted(int serverId, int applicationId, boolean succeeded, int error) {
    }

    @Override
    public void onApplicationChecked(int serverId, int applicationId, boolean checked) {
    }

    @Override
    public void onTransferRequest(int serverId, int transferId, String name, String mimeType, long size) {
        events.add("request " + serverId + " " + transferId + " " + name + " " + mimeType + " " + size);
    }

    @Override
    public void onTransferData(int serverId, int transferId, long offset, int size, byte[] bytes) {
        events.add("data " + serverId + " " + transferId + " " + offset + " " + size);
        // The bytes are kept apart from the event line so that their content can be compared
        // exactly.
        data.add(bytes);
    }
}
