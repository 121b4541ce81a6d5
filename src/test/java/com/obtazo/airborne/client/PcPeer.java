/*
 * Plays the PC side of AirBorne for tests on free loopback ports. A UDP socket answers SSDP
 * searches, an HTTP server serves device and service descriptions and SOAP control actions, and a
 * TCP server socket carries framed messages. The constructor opens all three and starts two daemon
 * threads, one for searches and one for messages. A client finds a device through a search reply
 * and fetches its description at /desc/i. It then posts GetConfiguration, AuthStart and AuthFinish
 * to /control/i; AuthFinish relies on the SRP values AuthStart stored in the peer's fields. Tests
 * steer the replies with the public volatile flags and read what arrived from received and
 * configRequests.
 */
package com.obtazo.airborne.client;

import com.obtazo.airborne.client.network.BigIntegers;
import com.obtazo.airborne.client.network.SecurityProvider;
import com.obtazo.airborne.client.network.message.HelloMessage;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageHeader;
import com.obtazo.airborne.client.network.message.MessageType;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test fixture: a small PC program on 127.0.0.1 in the README's wire format. It answers M-SEARCH
 * for one AirBorne device per app id given, serves their descriptions and control actions
 * (GetConfiguration, SRP AuthStart/AuthFinish with {@link #PASSCODE}) and talks the message
 * protocol with one client on its TCP port.
 */
public class PcPeer implements Closeable {

    /**
     * Passcode whose verifier AuthStart builds and whose proof AuthFinish checks.
     */
    public static final String PASSCODE = "2468";
    /**
     * SRP generator; both k and the verifier are derived with it, and its hash is XORed into the
     * expected proof.
     */
    private static final BigInteger G = BigInteger.valueOf(7);

    /**
     * One advertised device per entry; the index of an entry is the device number in its
     * description URL, USN, UDN and control URL.
     */
    private final int[] mAppIds;
    private final DatagramSocket mSsdp;
    private final HttpServer mHttp;
    private final ServerSocket mMessages;
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * SRP modulus, read by reflection from the private static N of SecurityProvider, so the peer
     * and the client compute with the same value.
     */
    private final BigInteger mN;
    /**
     * Counts GetConfiguration calls across all devices.
     */
    public final AtomicInteger configRequests = new AtomicInteger();
    /**
     * Every message read from the client, in arrival order and including HELLO; next() takes
     * messages from it.
     */
    public final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
    /**
     * Client id from the header of the latest frame read.
     */
    public volatile String clientId;
    /**
     * When set, AuthStart answers R=2 with an empty B and stores no SRP state.
     */
    public volatile boolean refuseAuth;
    /**
     * When set, AuthFinish flips the low bit of the first byte of its proof.
     */
    public volatile boolean badProof;
    /**
     * When set, each HELLO read is answered with a HelloMessage.
     */
    public volatile boolean answerHello = true;
    /**
     * Latest accepted connection, replaced on each accept and null until the first one.
     */
    private volatile Socket mClient;
    /**
     * SRP state of the last AuthStart (A, B, private b, verifier v), read back by the next
     * AuthFinish; control() is synchronized, so the two calls don't interleave.
     */
    private BigInteger mA, mB, mb, mV;
    private byte[] mSalt;

    /**
     * Runs the main looper until the condition holds, failing after the given time.
     */
    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Deadline in nanoseconds; for example, 5000 ms becomes 5,000,000,000 ns from now.
        long end = System.nanoTime() + millis * 1000000L;
        while (System.nanoTime() < end) {
            // Draining the main looper before each check lets posted callbacks of the code under
            // test run; on this thread they don't run by themselves.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public PcPeer(int... appIds) throws Exception {
        mAppIds = appIds;
        // N is private in SecurityProvider, so it is opened by reflection; the constructor throws
        // if the field is renamed.
        Field n = SecurityProvider.class.getDeclaredField("N");
        n.setAccessible(true);
        mN = (BigInteger) n.get(null);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port; ssdpPort() and the HTTP server address report the chosen ones.
        mSsdp = new DatagramSocket(new InetSocketAddress(lo, 0));
        // A backlog of one, since the peer serves a single message client at a time.
        mMessages = new ServerSocket(0, 1, lo);
        mHttp = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        // The root context receives every path, and serve() dispatches on it.
        mHttp.createContext("/", this::serve);
        mHttp.start();
        // Both loops end when close() shuts their sockets.
        start(this::answerSearches);
        start(this::readMessages);
    }

    public int ssdpPort() {
        return mSsdp.getLocalPort();
    }

    /** Sends a message to the connected client (waiting a moment for it to be accepted). */
    public synchronized void send(Message message) throws IOException {
        // Waits up to 500 × 10 ms = 5 s for readMessages() to accept a connection.
        for (int i = 0; i < 500 && mClient == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        // Outgoing messages always carry the client id PC-PEER.
        message.setClientId("PC-PEER");
        // A 128 KiB buffer; writeBuffer returns how many of its bytes form the frame, and only
        // those are written.
        ByteBuffer buffer = ByteBuffer.allocate(128 * 1024);
        int size = message.writeBuffer(buffer);
        OutputStream out = mClient.getOutputStream();
        out.write(buffer.array(), 0, size);
        out.flush();
    }

    /** @return the next received message of this type within the time, or null */
    public Message next(MessageType type, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1000000L;
        Message m;
        // Each poll waits only for the time left, but at least 1 ms. Messages of other types are
        // taken off the queue and lost, so a queued HELLO is consumed by a next() for another
        // type.
        while ((m = received.poll(Math.max(1, (end - System.nanoTime()) / 1000000L), TimeUnit.MILLISECONDS)) != null) {
            if (m.getType() == type) {
                return m;
            }
        }
        return null;
    }

    /** Ends the message connection, as a PC program that quits. */
    public void dropClient() throws IOException {
        // Closing the socket makes the read loop fail on its stream and go back to accept(), so
        // the client can connect again.
        mClient.close();
    }

    @Override
    public void close() throws IOException {
        // Closing the sockets breaks the blocking receive() and accept() calls, which ends both
        // daemon threads; stop(0) waits for no exchange in progress.
        mSsdp.close();
        mHttp.stop(0);
        mMessages.close();
        if (mClient != null) {
            mClient.close();
        }
    }

    /**
     * Daemon threads, so they never keep the JVM alive.
     */
    private static void start(Runnable r) {
        Thread t = new Thread(r, "PcPeer");
        t.setDaemon(true);
        t.start();
    }

    private void answerSearches() {
        // One buffer is reused for every datagram; a longer datagram is cut to 2048 bytes.
        byte[] buf = new byte[2048];
        while (!mSsdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mSsdp.receive(p);
                // Anything other than an M-SEARCH gets no answer.
                if (!new String(buf, 0, p.getLength(), "UTF-8").startsWith("M-SEARCH")) {
                    continue;
                }
                // One reply per app id, sent back to the searcher's address; with app ids {305}, a
                // single reply points to /desc/0 with USN uuid:pc-0.
                for (int i = 0; i < mAppIds.length; i++) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
                            + "LOCATION: http://127.0.0.1:" + mHttp.getAddress().getPort() + "/desc/" + i + "\r\n"
                            + "ST: upnp:rootdevice\r\nUSN: uuid:pc-" + i + "::upnp:rootdevice\r\n\r\n").getBytes("UTF-8");
                    mSsdp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // Also reached when close() shuts the socket, which ends this thread.
                return;
            }
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        int status = 200;
        // The index after /desc/ is taken as text and not checked here; control() later indexes
        // mAppIds with the number in the control URL.
        if (path.startsWith("/desc/")) {
            String i = path.substring(6);
            body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:AirBorne:1</deviceType><friendlyName>PC " + i
                    + "</friendlyName><modelName>PcPeer</modelName><modelNumber>1</modelNumber><UDN>uuid:pc-" + i
                    + "</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:ABControl:1</serviceType>"
                    + "<serviceId>urn:upnp-org:serviceId:ABControl</serviceId><SCPDURL>/scpd</SCPDURL>"
                    + "<controlURL>/control/" + i + "</controlURL></service></serviceList></device></root>";
        } else if (path.equals("/scpd")) {
            // All devices share one service description, and its actions match the ones control()
            // answers.
            body = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>"
                    + action("GetConfiguration", "", "appId", "port", "version")
                    + action("AuthStart", "A", "R", "B") + action("AuthFinish", "C", "D") + "</actionList></scpd>";
        } else {
            String request = new String(readAll(ex.getRequestBody()), "UTF-8");
            // The action name is what follows '#' in the SOAPACTION header, with quotes removed:
            // "urn:schemas-upnp-org:service:ABControl:1#AuthStart" gives AuthStart.
            String name = ex.getRequestHeaders().getFirst("SOAPACTION").replaceAll(".*#|\"", "");
            String out;
            try {
                // The device number is the last path segment, so /control/0 gives 0; a non-number,
                // an index outside mAppIds or a failing SRP step throws and becomes a fault.
                out = control(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), name, request);
            } catch (Exception e) {
                out = null;
            }
            if (out == null) {
                // A null from control() or any exception becomes HTTP 500 carrying UPnP error 501.
                status = 500;
                body = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>501</errorCode>"
                        + "<errorDescription>Action Failed</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
            } else {
                // The response element is named after the action, such as AuthStartResponse, and
                // wraps the out arguments.
                body = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + name
                        + "Response xmlns:u=\"urn:schemas-upnp-org:service:ABControl:1\">" + out + "</u:" + name
                        + "Response></s:Body></s:Envelope>";
            }
        }
        byte[] bytes = body.getBytes("UTF-8");
        // The length is taken from the UTF-8 bytes, not from the string.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Builds one SCPD action element; an empty in name means the action takes no input, as for
     * GetConfiguration.
     */
    private static String action(String name, String in, String... out) {
        StringBuilder b = new StringBuilder("<action><name>" + name + "</name><argumentList>");
        if (!in.isEmpty()) {
            b.append("<argument><name>").append(in).append("</name><direction>in</direction></argument>");
        }
        for (String o : out) {
            b.append("<argument><name>").append(o).append("</name><direction>out</direction></argument>");
        }
        return b.append("</argumentList></action>").toString();
    }

    /** Runs a control action; null means a SOAP fault. */
    private synchronized String control(int device, String name, String request) throws Exception {
        if (name.equals("GetConfiguration")) {
            configRequests.incrementAndGet();
            // Reports the device's app id and the message port the client is to connect to.
            return "<appId>" + mAppIds[device] + "</appId><port>" + mMessages.getLocalPort() + "</port><version>1</version>";
        }
        if (name.equals("AuthStart")) {
            if (refuseAuth) {
                return "<R>2</R><B></B>";
            }
            // A holds two length-prefixed fields; the first is skipped and the second is the
            // client's public value A, read as unsigned.
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(arg(request, "A")));
            readBytes(in);
            mA = new BigInteger(1, readBytes(in));
            // A fresh 16-byte salt per AuthStart, so each attempt gets a new verifier.
            mSalt = new byte[16];
            mRandom.nextBytes(mSalt);
            // v = g^x mod N, where x = SHA-1(salt || passcode bytes).
            mV = G.modPow(new BigInteger(1, sha1(mSalt, PASSCODE.getBytes())), mN);
            // The private value b is a random 256-bit number.
            mb = new BigInteger(256, mRandom);
            // k = SHA-1(N || g), each in unsigned byte form.
            BigInteger k = new BigInteger(1, sha1(u(mN), u(G)));
            // B = (k·v + g^b) mod N.
            mB = k.multiply(mV).add(G.modPow(mb, mN)).mod(mN);
            // B goes back as Base64 of two length-prefixed fields: B, then the salt.
            return "<R>0</R><B>" + Base64.getEncoder().encodeToString(join(field(u(mB)), field(mSalt))) + "</B>";
        }
        // AuthFinish
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(arg(request, "C")));
        byte[] id = readBytes(in);
        byte[] m = readBytes(in);
        // u = SHA-1(A || B).
        BigInteger uu = new BigInteger(1, sha1(u(mA), u(mB)));
        // The session key K is SHA-1 of S = (A·v^u)^b mod N.
        byte[] key = sha1(u(mA.multiply(mV.modPow(uu, mN)).mod(mN).modPow(mb, mN)));
        // Forms H(N) XOR H(g) byte by byte; both SHA-1 digests are 20 bytes.
        byte[] hN = sha1(u(mN));
        byte[] hG = sha1(u(G));
        for (int i = 0; i < hN.length; i++) {
            hN[i] ^= hG[i];
        }
        // Expected M = SHA-1(H(N)⊕H(g), H(id), salt, A, B, K). A wrong passcode gives a different
        // v, so a different K and a mismatch, which is answered with a fault.
        if (!Arrays.equals(m, sha1(hN, sha1(id), mSalt, u(mA), u(mB), key))) {
            return null;
        }
        // The server proof is SHA-1(A, M, K).
        byte[] amk = sha1(u(mA), m, key);
        if (badProof) {
            amk[0] ^= 1;
        }
        // D is the proof as a length-prefixed field, followed by the message port as a 4-byte
        // big-endian int.
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(d);
        out.write(field(amk));
        out.writeInt(mMessages.getLocalPort());
        return "<D>" + Base64.getEncoder().encodeToString(d.toByteArray()) + "</D>";
    }

    private void readMessages() {
        try {
            while (true) {
                // Accepts one client at a time; mClient is replaced only after the previous
                // connection has failed or closed.
                mClient = mMessages.accept();
                DataInputStream in = new DataInputStream(mClient.getInputStream());
                try {
                    while (true) {
                        // Each frame starts with a 52-byte header that carries the size of the
                        // whole frame.
                        byte[] frame = new byte[52];
                        in.readFully(frame);
                        MessageHeader header = MessageHeader.read(ByteBuffer.wrap(frame));
                        clientId = header.getClientId();
                        // Grows the array to the full size, keeping the header, and reads the body
                        // after it: a header giving size 60 means 8 more bytes.
                        frame = Arrays.copyOf(frame, header.getSize());
                        in.readFully(frame, 52, frame.length - 52);
                        // The whole frame is parsed, header included; a null result is dropped.
                        Message m = Message.readBuffer(ByteBuffer.wrap(frame));
                        if (m != null) {
                            received.add(m);
                            if (m.getType() == MessageType.HELLO && answerHello) {
                                // Sent from this reader thread; send() shares the peer's monitor
                                // with control().
                                send(new HelloMessage());
                            }
                        }
                    }
                } catch (IOException e) {
                    // client gone; wait for the next one
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * Finds the first <name>text</name> and Base64-decodes its text; with no such tag there are no
     * bytes, and the following readBytes throws.
     */
    private static byte[] arg(String soap, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(soap);
        return Base64.getDecoder().decode(m.find() ? m.group(1) : "");
    }

    /**
     * Every big integer passes through this before it is hashed or framed.
     */
    private static byte[] u(BigInteger b) {
        return BigIntegers.asUnsignedByteArray(b);
    }

    /**
     * Prefixes the bytes with a 4-byte big-endian count, the form readBytes reads back: 16 salt
     * bytes become 00 00 00 10 followed by the salt.
     */
    private static byte[] field(byte[] b) {
        return join(ByteBuffer.allocate(4).putInt(b.length).array(), b);
    }

    /**
     * Reads one length-prefixed field; a count larger than the remaining data throws EOFException.
     */
    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /**
     * Hashes the parts in order, as one concatenated input.
     */
    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts) {
            md.update(p);
        }
        return md.digest();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Stops at end of stream, where read returns -1.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
