/*
 * Checks BtConnPoint's bridge between an RFCOMM link and a local TCP port. A thread plays an HTTP
 * server that answers one request; the test starts the point, reads its private mServerSocket by
 * reflection, connects a remote device through the shadow socket, writes one frame and reads
 * frames until the body "ok" arrives. Frames here are a 4-byte session id, a 2-byte payload length
 * and the payload. The listener records each state change for the assertions, and the second test
 * stops a point before it listens and starts it again.
 */
package com.obtazo.mobilesync.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.obtazo.AppTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The RFCOMM to HTTP bridge: frames from the Bluetooth peer reach the local HTTP port, and the
 * answer comes back in frames of the same session.
 */
@RunWith(AppTestRunner.class)
public class BtConnPointTest {

    /**
     * The service UUID handed to every BtConnPoint built here.
     */
    private static final String UUID_STRING = "D00C29FE-C334-4e9a-98BF-75EC82F840A8";

    /**
     * A concurrent list, since state callbacks and the test's reads may run on different threads.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private ServerSocket httpPeer;
    private BtConnPoint point;

    private final IBtConnPointListener listener = new IBtConnPointListener() {
        @Override public void discoveryStarted() { }
        @Override public void deviceFound(BluetoothDevice device) { }
        @Override public void discoveryEnded(List<BluetoothDevice> devices) { }
        @Override public void stateChanged(int state) { states.add(state); }
        @Override public void bluetoothDiscoverable(boolean discoverable) { }
    };

    @After
    public void tearDown() throws Exception {
        // httpPeer stays null in the test that never opens it.
        if (httpPeer != null) {
            httpPeer.close();
        }
    }

    @Test
    public void bridgesAFramedHttpRequestToTheLocalPortAndFramesTheAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // the HTTP server the bridge forwards to: answers one request
        httpPeer = new ServerSocket(0, 1, InetAddress.getLocalHost());
        Thread peer = new Thread(() -> {
            try (Socket s = httpPeer.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                // Reads the head one byte at a time until the blank line that ends it.
                while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
                    head.write(in.read());
                }
                // A 200 with the 2-byte body "ok" only for GET / HTTP/1.1; any other request gets
                // a 400 with no body.
                String answer = head.toString("US-ASCII").startsWith("GET / HTTP/1.1")
                        ? "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok" : "HTTP/1.1 400 Bad\r\n\r\n";
                OutputStream out = s.getOutputStream();
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Holds the socket open half a second after writing, so the bridge can read the
                // answer before it closes.
                Thread.sleep(500);
            } catch (Exception e) {
                // the test fails on the missing answer
            }
        });
        peer.start();

        point = new BtConnPoint(app, null, listener, UUID_STRING);
        assertTrue(point.start());
        // The point forwards to the HTTP peer's port.
        point.startListening(httpPeer.getLocalPort());
        shadowOf(Looper.getMainLooper()).idle();
        // Starting and listening report exactly STARTING, STARTED and CONNECTED, after the main
        // looper runs.
        assertEquals(List.of(BtConnPoint.STATE_STARTING, BtConnPoint.STATE_STARTED, BtConnPoint.STATE_CONNECTED),
                states);

        BluetoothDevice pc = adapter.getRemoteDevice("00:11:22:33:44:55");
        // the RFCOMM server socket the point listens on; the PC connects to it
        Field serverField = BtConnPoint.class.getDeclaredField("mServerSocket");
        serverField.setAccessible(true);
        BluetoothServerSocket server = null;
        // Up to 100 polls of 20 ms, about two seconds, for the field to be set; if it is still
        // null, shadowOf(server) fails.
        for (int i = 0; i < 100 && server == null; i++) {
            server = (BluetoothServerSocket) serverField.get(point);
            Thread.sleep(20);
        }
        BluetoothSocket link = shadowOf(server).deviceConnected(pc);
        byte[] request = "GET / HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        // Bytes fed here are what the point reads from the link.
        DataOutputStream toDevice = new DataOutputStream(shadowOf(link).getInputStreamFeeder());
        // Session id 1, then the length 27: 16 bytes of request line, 9 of Host header and 2 of
        // blank line.
        toDevice.writeInt(1);
        toDevice.writeShort(request.length);
        toDevice.write(request);
        toDevice.flush();

        DataInputStream fromDevice = new DataInputStream(shadowOf(link).getOutputStreamSink());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Every frame back must carry session 1; payloads are joined until the text ends with the
        // body "ok".
        while (!answer.toString("US-ASCII").endsWith("ok")) {
            assertEquals(1, fromDevice.readInt());
            byte[] payload = new byte[fromDevice.readShort()];
            fromDevice.readFully(payload);
            answer.write(payload);
        }
        assertTrue(answer.toString("US-ASCII").startsWith("HTTP/1.1 200 OK"));
    }

    @Test
    public void aPointStoppedBeforeItListensStartsAgain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        point = new BtConnPoint(app, null, listener, UUID_STRING);
        assertTrue(point.start());
        // Stopped before startListening was ever called.
        point.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The last state reported is STOPPED, and start succeeds again afterwards.
        assertEquals(BtConnPoint.STATE_STOPPED, (int) states.get(states.size() - 1));
        assertTrue(point.start());
        point.stop();
    }
}
