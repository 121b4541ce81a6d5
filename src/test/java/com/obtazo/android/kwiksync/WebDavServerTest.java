/*
 * Runs the WebDAV server on a free loopback port handed over in the `kwiksync.webdav.port`
 * property, talking raw HTTP/1.0 over a socket. The observer records each computer it is asked
 * about and answers with the current `allow` flag on another thread. The test refuses the first
 * request, allows the second, and then works through directories and files under the external
 * storage. Finally it switches to the server package's `WebDavServer` and lists storage again.
 */
package com.obtazo.android.kwiksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.obtazo.AppTestRunner;
import com.obtazo.android.kwiksync.webdav.IRequestObserver;
import com.obtazo.android.kwiksync.webdav.event.AuthorizedRequestEvent;
import com.obtazo.android.kwiksync.webdav.event.IRequestEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The WebDAV drive on 127.0.0.1 (port set by kwiksync.webdav.port) over the device's storage: a
 * new computer is put to the observer first, then PROPFIND, MKCOL, PUT, GET, MOVE and DELETE.
 */
@RunWith(AppTestRunner.class)
public class WebDavServerTest {
    private int port;
    /**
     * Host addresses passed to the observer, in the order asked.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Volatile because the observer's worker thread reads it while the test thread sets it.
     */
    private volatile boolean allow;

    /** Answers like the activity: decision first, then notifyAll on the event. */
    private final IRequestObserver observer = new IRequestObserver() {
        @Override
        public void onRequestEvent(IRequestEvent event) {
            AuthorizedRequestEvent e = (AuthorizedRequestEvent) event;
            asked.add(e.getHostAddress());
            new Thread(() -> {
                e.setIsAllowed(allow);
                synchronized (e) {
                    e.notifyAll();
                }
            }).start();
        }
    };

    @Before
    public void setUp() throws Exception {
        // The socket closes before the server binds this port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("kwiksync.webdav.port", String.valueOf(port));
    }

    @After
    public void tearDown() {
        // Both server classes are stopped, because the test starts each of them in turn.
        WebDavServer.getInstance().stopWebDavServer();
        com.obtazo.android.kwiksync.server.WebDavServer.getInstance().stopWebDavServer();
        System.clearProperty("kwiksync.webdav.port");
    }

    static final class Reply {
        int status;
        String head;
        String body;
    }

    /**
     * Sends HTTP/1.0, so the server closes the connection after replying and the read loop ends at
     * end of stream. Headers come as name/value pairs, so an odd count throws. `Content-Length` is
     * always sent, 0 for a null body. The head and body are split at the first blank line.
     */
    private Reply send(String method, String path, String body, String... headers) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            StringBuilder req = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n");
            for (int i = 0; i < headers.length; i += 2) {
                req.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
            }
            req.append("Content-Length: ").append(content.length).append("\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                all.write(buf, 0, n);
            }
            String text = new String(all.toByteArray(), StandardCharsets.UTF_8);
            Reply reply = new Reply();
            int split = text.indexOf("\r\n\r\n");
            reply.head = split < 0 ? text : text.substring(0, split);
            reply.body = split < 0 ? "" : text.substring(split + 4);
            // Characters 9 to 11 of the status line hold the code: "HTTP/1.1 207 Multi-Status"
            // gives 207.
            reply.status = Integer.parseInt(text.substring(9, 12));
            return reply;
        }
    }

    @Test
    public void askedComputerWorksOnStorage() throws Exception {
        WebDavServer.getInstance().startWebDavServer(observer, AuthorizedRequestEvent.class);
        File storage = Environment.getExternalStorageDirectory();

        // A refused computer gets 403, and the observer has been asked once.
        allow = false;
        assertEquals(403, send("PROPFIND", "/", null, "Depth", "1").status);
        assertEquals(1, asked.size());
        assertEquals("127.0.0.1", asked.get(0));

        allow = true;
        // The earlier refusal is not remembered, so the computer is asked again and is now
        // allowed. The root lists four collections, with the href tag in either case.
        Reply root = send("PROPFIND", "/", null, "Depth", "1");
        assertEquals(207, root.status);
        for (String name : new String[]{"/photo/", "/video/", "/audio/", "/storage/"}) {
            assertTrue(root.body, root.body.contains(name + "</d:href>") || root.body.contains(name + "</D:href>"));
        }
        assertEquals(2, asked.size());

        assertEquals(201, send("MKCOL", "/storage/dav", null).status);
        assertTrue(new File(storage, "dav").isDirectory());

        assertEquals(201, send("PUT", "/storage/dav/a.txt", "hello", "Content-Type", "text/plain").status);
        assertEquals("hello", new String(Files.readAllBytes(new File(storage, "dav/a.txt").toPath()), StandardCharsets.UTF_8));

        Reply get = send("GET", "/storage/dav/a.txt", null);
        assertEquals(200, get.status);
        assertEquals("hello", get.body);
        // The range is inclusive: bytes 1 to 3 of "hello" are "ell".
        Reply range = send("GET", "/storage/dav/a.txt", null, "Range", "bytes=1-3");
        assertEquals(206, range.status);
        assertEquals("ell", range.body);

        // The destination is an absolute URL on the same host and port.
        assertEquals(201, send("MOVE", "/storage/dav/a.txt", null,
                "Destination", "http://127.0.0.1:" + port + "/storage/dav/b.txt").status);
        assertFalse(new File(storage, "dav/a.txt").exists());
        assertTrue(new File(storage, "dav/b.txt").exists());

        Reply list = send("PROPFIND", "/storage/dav", null, "Depth", "1");
        assertEquals(207, list.status);
        assertTrue(list.body, list.body.contains("/storage/dav/b.txt"));
        assertFalse(list.body, list.body.contains("a.txt"));

        // Deleting the collection also removes `b.txt` inside it.
        assertEquals(204, send("DELETE", "/storage/dav", null).status);
        assertFalse(new File(storage, "dav").exists());
        assertEquals(404, send("GET", "/storage/dav/b.txt", null).status);
        // Once allowed, a computer is not put to the observer again, so the count stays at 2.
        assertEquals(2, asked.size());  // the allowed computer is not asked again

        // the PC-sync app's copy serves the same drive
        WebDavServer.getInstance().stopWebDavServer();
        // This second class also reads the port from the property; `tearDown` stops it.
        com.obtazo.android.kwiksync.server.WebDavServer.getInstance().startWebDavServer(observer, AuthorizedRequestEvent.class);
        new File(storage, "x.txt").createNewFile();
        list = send("PROPFIND", "/storage", null, "Depth", "1");
        assertEquals(207, list.status);
        assertTrue(list.body, list.body.contains("/storage/x.txt"));
    }
}
