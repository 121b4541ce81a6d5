/*
 * Drives ABConnection.Connect against a PcPeer found by UPnP discovery on loopback, and checks the
 * result for three SRP outcomes. It also checks that TransferService aborts a transfer when a send
 * fails. The first test reuses one discovered server and one SecurityProvider across its attempts
 * and flips the peer's flags between them, so their order matters. refuseAuth is tested with
 * badProof still set, which AuthStart's early reply makes irrelevant.
 */
package com.obtazo.airborne.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.provider.Settings;

import com.obtazo.AppTestRunner;
import com.obtazo.airborne.client.PcPeer;
import com.obtazo.airborne.client.discovery.DiscoveryFactory;
import com.obtazo.airborne.client.discovery.IAuthenticator;
import com.obtazo.airborne.client.discovery.IDiscoveryCallback;
import com.obtazo.airborne.client.discovery.IDiscoveryClient;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.TransferAckMessage;

import org.cybergarage.upnp.UPnP;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SRP outcomes of one connect attempt against the PC peer: a wrong passcode and a server
 * that cannot prove the key both fail, a refusing server asks for authentication.
 */
@RunWith(AppTestRunner.class)
public class ABConnectionTest {

    /**
     * Filled by OnServer on the discovery side; the test polls it.
     */
    private final BlockingQueue<ServerConfig> found = new LinkedBlockingQueue<ServerConfig>();
    private final IDiscoveryCallback callback = new IDiscoveryCallback() {
        @Override
        public void OnServer(ServerConfig server) {
            found.add(server);
        }

        @Override
        public void OnServerDisappeared(ServerConfig server) {
        }

        @Override
        public void OnInCapabilityServer(ServerConfig server) {
        }
    };

    @Test
    public void authenticationOutcomes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so the code under test reads a set value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f0e0d0c0b0a0908");
        try (PcPeer peer = new PcPeer(305)) {
            // Searches go to the peer's SSDP port on loopback, where it answers with device 0 for
            // app id 305.
            UPnP.setSearchAddress("127.0.0.1", peer.ssdpPort());
            IDiscoveryClient discovery = DiscoveryFactory.CreateClient(305, callback, app);
            discovery.Start();
            // Waits up to 10 s for discovery to report the device.
            ServerConfig server = found.poll(10, TimeUnit.SECONDS);
            assertNotNull(server);
            IAuthenticator authenticator = discovery.getAuthenticator();
            SecurityProvider provider = new SecurityProvider(app);

            // With the wrong passcode, the peer's check of M fails and it returns a SOAP fault,
            // which Connect reports as FAILED.
            provider.setPasscode(server.getId(), "1357");
            assertEquals(ABConnection.ConnectResult.FAILED,
                    new ABConnection(null).Connect(server, provider, authenticator, null, null, app));

            provider.setPasscode(server.getId(), PcPeer.PASSCODE);
            // The passcode is right, but the peer's proof has a flipped bit, so Connect must still
            // fail.
            peer.badProof = true;
            assertEquals(ABConnection.ConnectResult.FAILED,
                    new ABConnection(null).Connect(server, provider, authenticator, null, null, app));

            // AuthStart now answers R=2, which Connect reports as NOT_AUTH.
            peer.refuseAuth = true;
            assertEquals(ABConnection.ConnectResult.NOT_AUTH,
                    new ABConnection(null).Connect(server, provider, authenticator, null, null, app));
            discovery.Stop();
        }
    }

    @Test
    public void aChunkThatCannotBeSentEndsTheTransfer() throws Exception {
        List<Message> sent = new CopyOnWriteArrayList<Message>();
        // The first send fails, since the list then holds one message; every later send succeeds.
        MessageSender sender = new MessageSender(null) {
            @Override
            public boolean trySendBlocking(Message message, int seconds) {
                sent.add(message);
                return sent.size() > 1;
            }
        };
        TransferService service = Robolectric.setupService(TransferService.class);
        service.registerConnection(1, new MessageReceiver(null), sender);
        Transfer transfer = new Transfer(new byte[200000], "a.bin", "{}", 200000);
        service.startTransfer(1, transfer);
        // Waits, draining the main looper, until the transfer expects an ack.
        PcPeer.await(() -> transfer.getState() == TransferState.WAIT_FOR_ACK, 5000);
        // An accepting ack, so the transfer goes on to send.
        service.onMessageReceived(1, MessageType.TRANSFER_ACK, new TransferAckMessage(true, transfer.getId(), 0));
        PcPeer.await(() -> transfer.getState() == TransferState.ABORTED || transfer.getState() == TransferState.FINISHED, 5000);
        service.onDestroy();
        assertEquals(TransferState.ABORTED, transfer.getState());
        // Exactly one send was tried, so nothing was sent after the failure.
        assertEquals(1, sent.size());
    }
}
