/*
 * Tests CallbackHandler.upload, which sends one block of a local file as the body of an HTTP PUT,
 * against a loopback HttpServer that is started before each test and stopped after it. The
 * server's /up handler records each request body, and each method with its Content-Type, into two
 * lists, then answers 201 "stored", so a test can check which bytes went out and how. upload takes
 * a URL, a header string, a file path, an offset and a block size. With an empty URL it returns
 * the file size and sends nothing; a missing file gives 404, and an offset at the end of the file
 * gives 400.
 */
package com.obtazo.android.kwiksync.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obtazo.android.kwiksync.nativeLayer.model.HttpResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Block uploads of the task engine's upload callback, to a peer on 127.0.0.1. */
@RunWith(com.obtazo.AppTestRunner.class)
public class CallbackHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer peer;
    /**
     * Request bodies in the order they arrived, so index 0 belongs to the first upload of a test.
     */
    private final List<byte[]> bodies = new ArrayList<>();
    /**
     * One "METHOD Content-Type" string per request, kept at the same index as its body in bodies.
     */
    private final List<String> types = new ArrayList<>();
    private String url;

    @Before
    public void startPeer() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the requests on
        // this machine; a backlog of 0 uses the system default.
        peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        peer.createContext("/up", exchange -> {
            // The whole body is read before the answer goes out, so the list holds exactly the
            // bytes of the block.
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(in.readAllBytes());
            }
            types.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] ok = "stored".getBytes();
            // The peer answers 201 rather than 200, so the test can tell that the status comes
            // from the peer and not from a default.
            exchange.sendResponseHeaders(201, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        peer.start();
        // The URL is built from the port the system picked, which is only known after the server
        // is bound.
        url = "http://127.0.0.1:" + peer.getAddress().getPort() + "/up";
    }

    @After
    public void stopPeer() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        peer.stop(0);
    }

    @Test
    public void uploadPutsOneBlockOfTheFile() throws Exception {
        File f = tmp.newFile("a.bin");
        // Each byte's value equals its offset, so a block's expected bytes are easy to read off.
        Files.write(f.toPath(), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});

        // Offset 4 with block size 4 selects bytes 4 to 7, and the header is passed as
        // "name:value".
        HttpResult middle = CallbackHandler.upload(null, url, "Content-Type:image/jpeg", f.getPath(), 4, 4);
        assertEquals(201, middle.HttpStatusCode);
        assertEquals("stored", middle.ResponseBody);
        // the last block is shorter than the block size
        CallbackHandler.upload(null, url, "", f.getPath(), 8, 4);
        assertArrayEquals(new byte[]{4, 5, 6, 7}, bodies.get(0));
        // The second call asked for 4 bytes from offset 8 of a 10-byte file, so only 10 - 8 = 2
        // bytes arrive.
        assertArrayEquals(new byte[]{8, 9}, bodies.get(1));
        assertEquals("PUT image/jpeg", types.get(0));
        // The second call gave an empty header string and arrived as application/octet-stream.
        assertEquals("PUT application/octet-stream", types.get(1));
    }

    @Test
    public void uploadWithoutUrlGivesTheSizeAndAMissingFile404() throws Exception {
        File f = tmp.newFile("b.bin");
        Files.write(f.toPath(), new byte[10]);
        // With an empty URL, upload sends nothing and reports the file's size of 10 bytes.
        assertEquals(10L, CallbackHandler.upload(null, "", "", f.getPath(), 0, 4).getResult());
        assertEquals(404, CallbackHandler.upload(null, url, "", new File(tmp.getRoot(), "none").getPath(), 0, 4).HttpStatusCode);
        // past the end nothing is sent
        assertEquals(400, CallbackHandler.upload(null, url, "", f.getPath(), 10, 4).HttpStatusCode);
        // The server saw no requests, so none of the three calls above reached the peer.
        assertEquals(0, bodies.size());
    }
}
