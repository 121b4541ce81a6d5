/*
 * Tests the SSDP server with the multicast group, its port and the interface all set to 127.0.0.1.
 * Each test gets a fresh UDP port in `setUp`, and `tearDown` stops the singleton. One test reads
 * the NOTIFY alive and byebye messages and checks the connectivity receiver's lifetime. The other
 * sends M-SEARCH requests until the delayed listener replies.
 */
package com.obtazo.android.kwiksync.SSDP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.obtazo.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SSDP on 127.0.0.1 only: the group, its port and the interface are set to this machine, so
 * nothing leaves it. The device announces itself with NOTIFY and answers an M-SEARCH.
 */
@RunWith(AppTestRunner.class)
public class SSDPSereverTest {
    /**
     * The free UDP port used as the SSDP group port in each test.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // The probe socket only finds a free port and is closed before the server uses it.
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            port = probe.getLocalPort();
        }
        SSDPSerever.setNetwork("127.0.0.1", port, "127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        SSDPSerever.getInstance().stop();
        // The pause lets this stop's late packets go out before the next test;
        // `announcesAliveThenByebye` also skips stray byebyes.
        Thread.sleep(200);
    }

    private static String receive(DatagramSocket socket, String startsWith) throws Exception {
        socket.setSoTimeout(5000);
        while (true) {
            byte[] buf = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            assertEquals("127.0.0.1", packet.getAddress().getHostAddress());
            String msg = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            if (msg.startsWith(startsWith)) {
                return msg;
            }
        }
    }

    private static String header(String msg, String name) {
        // The name is put into the pattern unescaped, so it must hold no regex metacharacters.
        // Multiline mode anchors `^` at each header line, and the value stops at CR or LF: "NTS:
        // ssdp:alive\r\n" gives "ssdp:alive".
        Matcher m = Pattern.compile("(?m)^" + name + ": ([^\r\n]*)").matcher(msg);
        assertTrue(name + " in " + msg, m.find());
        return m.group(1);
    }

    /**
     * Counts registered receivers for `CONNECTIVITY_ACTION` whose class name begins with the
     * server's class name, which also matches nested and anonymous classes such as
     * `SSDPSerever$1`.
     */
    private static int networkReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    && w.getBroadcastReceiver().getClass().getName().startsWith(SSDPSerever.class.getName())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void announcesAliveThenByebye() throws Exception {
        // The socket is created unbound so reuse can be turned on before binding, letting it share
        // the group port the server uses.
        try (DatagramSocket pc = new DatagramSocket(null)) {
            pc.setReuseAddress(true);
            pc.bind(new InetSocketAddress("127.0.0.1", port));
            SSDPSerever.getInstance().start();

            String alive;
            do {  // byebyes of an earlier stop may still come in
                alive = receive(pc, "NOTIFY * HTTP/1.1");
            } while (!header(alive, "NTS").equals("ssdp:alive"));
            // The location always carries port 9752, whatever the test's SSDP port is.
            assertEquals("http://127.0.0.1:9752/", header(alive, "LOCATION"));
            assertEquals("upnp:rootdevice", header(alive, "NT"));
            String id = header(alive, "DEVICEID");
            // The byebye below must carry the same id.
            assertEquals(SSDPSerever.DeviceIdLength, id.length());
            assertEquals(SSDPSerever.getInstance().getLocalDeviceId(), id);

            // a network change restarts the listener: the receiver is there while the server runs
            assertEquals(1, networkReceivers());
            SSDPSerever.getInstance().stop();
            assertEquals(0, networkReceivers());
            String bye;
            do {
                bye = receive(pc, "NOTIFY * HTTP/1.1");
            } while (!header(bye, "NTS").equals("ssdp:byebye"));
            assertEquals(id, header(bye, "DEVICEID"));
        }
    }

    @Test
    public void answersMSearch() throws Exception {
        SSDPSerever.getInstance().start();
        // Advances the main looper's clock by 3 s, so the listener start posted for 2 s later
        // runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);  // the listener starts 2 s later
        // The searcher uses its own ephemeral port, so the reply comes back to it directly.
        try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 127.0.0.1:" + port + "\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 1\r\nST: upnp:rootdevice\r\n\r\n").getBytes("UTF-8");
            String answer = null;
            // Resends up to 20 times with a 250 ms wait each (about 5 s), since requests are lost
            // while the listener thread has not yet bound.
            for (int i = 0; i < 20 && answer == null; i++) {
                pc.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.1"), port));
                try {
                    pc.setSoTimeout(250);
                    byte[] buf = new byte[2048];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    pc.receive(packet);
                    answer = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                } catch (java.net.SocketTimeoutException e) {
                    // the listener thread is still binding
                }
            }
            // The reply carries the same location and device id as the NOTIFY, and its ST repeats
            // the search target.
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
            assertEquals("http://127.0.0.1:9752/", header(answer, "LOCATION"));
            assertEquals("upnp:rootdevice", header(answer, "ST"));
            assertEquals(SSDPSerever.getInstance().getLocalDeviceId(), header(answer, "DEVICEID"));
        }
    }
}
