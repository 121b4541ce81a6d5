/*
 * Exercises the /webdav share over real loopback HTTP. Before each test a background server starts
 * on a free port, and url becomes /webdav followed by the canonical path of a temporary folder, so
 * each request path maps onto a file under that folder; after each test the server is stopped and
 * awaited. The helpers send paths relative to url and read or write files directly on disk, so
 * HTTP results can be compared with the filesystem. The tests cover PROPFIND depth, ranged GET,
 * PUT, MKCOL, COPY, MOVE, DELETE, the batch BDELETE, BCOPY and BMOVE with XML bodies, OPTIONS, and
 * refusal of unsupported methods.
 */
package com.obtazo.android.neroconnect.services.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.LoopbackHttp;
import com.obtazo.android.neroconnect.LoopbackHttp.Response;
import com.obtazo.android.neroconnect.backgroundservice.IBackgroundService;
import com.obtazo.android.neroconnect.backgroundservice.TestBackgroundService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;

/**
 * The WebDAV share of the device's files, served by the HTTP server on 127.0.0.1.
 */
@RunWith(AppTestRunner.class)
public class WebDAVServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set in startServer and used by the helpers and by stopServer. JUnit creates a new instance
     * for each test, so each test gets its own server and folder.
     */
    private ServiceController<TestBackgroundService> controller;
    private IBackgroundService service;
    private int port;
    private File root;
    private String url;

    @Before
    public void startServer() throws Exception {
        port = LoopbackHttp.freePort();
        controller = TestBackgroundService.build();
        service = TestBackgroundService.startServer(controller, port);
        // getCanonicalFile resolves links in the temporary path, so root and url name the same
        // resolved directory.
        root = tmp.getRoot().getCanonicalFile();
        url = "/webdav" + root.getPath();
    }

    @After
    public void stopServer() throws Exception {
        service.stopRestServer();
        // Waits until status 0 so the server is down before the controller is destroyed.
        TestBackgroundService.await("server stopped", () -> service.getRestServerStatus() == 0);
        controller.destroy();
    }

    /**
     * Appends path to url. Headers are name and value pairs in order, for example "Depth", "1".
     */
    private Response send(String method, String path, String body, String... headers) throws Exception {
        return LoopbackHttp.send(port, method, url + path, body, headers);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String name, String text) throws Exception {
        File file = new File(root, name);
        // Creates missing parent folders, so nested names such as dir/inner/y.txt can be written
        // before a request.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void propfindListsTheFolderAtDepthOneAndOnlyItselfAtDepthZero() throws Exception {
        write("a.txt", "hello");
        new File(root, "sub").mkdir();

        // Depth 1 describes the folder and its direct children. The 5 checked below is the byte
        // length of "hello", and "collection" marks the sub folder.
        Response one = send("PROPFIND", "", null, "Depth", "1");
        assertEquals(207, one.status);
        assertTrue(one.headers.get("Content-Type"), one.headers.get("Content-Type").startsWith("text/xml"));
        String xml = one.text();
        assertTrue(xml, xml.contains("multistatus"));
        assertTrue(xml, xml.contains(url + "/a.txt"));
        assertTrue(xml, xml.contains(url + "/sub"));
        assertTrue(xml, xml.contains(">5<"));
        assertTrue(xml, xml.contains("collection"));

        // At depth 0 only the folder itself is described, so no child name may appear.
        Response zero = send("PROPFIND", "", null, "Depth", "0");
        assertEquals(207, zero.status);
        assertFalse(zero.text(), zero.text().contains("a.txt"));
    }

    @Test
    public void getServesTheWholeFileOrTheRangeAsked() throws Exception {
        write("a.txt", "hello world");

        Response whole = send("GET", "/a.txt", null);
        assertEquals(200, whole.status);
        assertEquals("hello world", whole.text());

        // For the 11-byte "hello world", bytes=6- is open-ended and covers offsets 6 through 10.
        // That yields "world" and the header value "bytes 6-10/11".
        Response range = send("GET", "/a.txt", null, "Range", "bytes=6-");
        assertEquals(206, range.status);
        assertEquals("world", range.text());
        assertEquals("bytes 6-10/11", range.headers.get("Content-range"));

        assertEquals("hello", send("GET", "/a.txt", null, "Range", "bytes=0-4").text());
        // Offset 20 lies past the last byte at 10, so the range cannot be served and 416 is
        // returned.
        assertEquals(416, send("GET", "/a.txt", null, "Range", "bytes=20-").status);
        assertEquals(404, send("GET", "/none.txt", null).status);
    }

    @Test
    public void aPlusSignInAFileNameStaysAPlus() throws Exception {
        // The path carries a literal +, which must not be decoded to a space the way form encoding
        // would.
        write("a+b.txt", "plus");
        assertEquals("plus", send("GET", "/a+b.txt", null).text());
    }

    @Test
    public void putCreatesThenReplacesAndNeedsTheParent() throws Exception {
        // 201 when the PUT creates the file, 204 when it replaces an existing one.
        assertEquals(201, send("PUT", "/b.txt", "first").status);
        assertEquals("first", read("b.txt"));
        assertEquals(204, send("PUT", "/b.txt", "second").status);
        assertEquals("second", read("b.txt"));
        assertEquals("second", send("GET", "/b.txt", null).text());

        // A missing parent folder gives 409; the parent is not created.
        assertEquals(409, send("PUT", "/no/b.txt", "x").status);
        // A PUT with Content-Range is refused with 501, and no file is written, as the next line
        // checks.
        assertEquals(501, send("PUT", "/c.txt", "x", "Content-Range", "bytes 0-0/1").status);
        assertFalse(new File(root, "c.txt").exists());
    }

    @Test
    public void mkcolCopyMoveAndDeleteWorkOnFolderTrees() throws Exception {
        assertEquals(201, send("MKCOL", "/dir", null).status);
        assertTrue(new File(root, "dir").isDirectory());
        // MKCOL gives 405 on an existing folder and 409 under a missing parent.
        assertEquals(405, send("MKCOL", "/dir", null).status);
        assertEquals(409, send("MKCOL", "/no/dir", null).status);

        write("dir/x.txt", "x");
        write("dir/inner/y.txt", "y");
        // Destination is an absolute URL with scheme, host and port.
        String base = "http://127.0.0.1:" + port + url;
        // Depth infinity copies the whole tree, including the nested inner folder.
        assertEquals(201, send("COPY", "/dir", null, "Destination", base + "/copy", "Depth", "infinity").status);
        assertEquals("y", read("copy/inner/y.txt"));
        // Overwrite F forbids replacing the existing copy/x.txt, so the answer is 412. Without
        // that header the replace succeeds with 204.
        assertEquals(412, send("COPY", "/dir/x.txt", null, "Destination", base + "/copy/x.txt",
                "Overwrite", "F").status);
        assertEquals(204, send("COPY", "/dir/x.txt", null, "Destination", base + "/copy/x.txt").status);

        // MOVE to a new name gives 201 and removes the source.
        assertEquals(201, send("MOVE", "/copy", null, "Destination", base + "/moved").status);
        assertFalse(new File(root, "copy").exists());
        assertEquals("x", read("moved/x.txt"));

        assertEquals(204, send("DELETE", "/moved", null).status);
        assertFalse(new File(root, "moved").exists());
        // Deleting a folder that is already gone gives 404.
        assertEquals(404, send("DELETE", "/moved", null).status);
    }

    @Test
    public void batchDeleteRemovesTheTargetsOfTheCollection() throws Exception {
        write("d/one.txt", "1");
        write("d/two.txt", "2");
        // BDELETE hrefs are relative to the request collection /d, so /one.txt names d/one.txt.
        String body = "<?xml version=\"1.0\"?><D:delete xmlns:D=\"DAV:\"><D:target>"
                + "<D:href>/one.txt</D:href><D:href>/two.txt</D:href></D:target></D:delete>";
        assertEquals(204, send("BDELETE", "/d", body, "Content-Type", "text/xml").status);
        assertFalse(new File(root, "d/one.txt").exists());
        assertFalse(new File(root, "d/two.txt").exists());
    }

    @Test
    public void batchCopyCopiesEachTargetToItsDestination() throws Exception {
        write("src/one.txt", "1");
        write("src/two.txt", "2");
        new File(root, "dst").mkdir();
        // BCOPY hrefs are absolute filesystem paths. A target without a dest goes into the
        // Destination folder under its own name, while the dest here renames two.txt to zwei.txt.
        String body = "<?xml version=\"1.0\"?><D:copy xmlns:D=\"DAV:\">"
                + "<D:target><D:href>" + root + "/src/one.txt</D:href></D:target>"
                + "<D:target><D:href>" + root + "/src/two.txt</D:href><D:dest>" + root + "/dst/zwei.txt</D:dest>"
                + "</D:target></D:copy>";
        Response copy = send("BCOPY", "/src", body, "Content-Type", "text/xml",
                "Destination", "http://127.0.0.1:" + port + url + "/dst");
        assertEquals(201, copy.status);
        assertEquals("1", read("dst/one.txt"));
        assertEquals("2", read("dst/zwei.txt"));
    }

    @Test
    public void batchMoveReportsATargetThatWasNotMoved() throws Exception {
        write("src/one.txt", "1");
        new File(root, "dst").mkdir();
        // gone.txt does not exist, so only one.txt is moved and the reply is a 207 multistatus.
        // The assertion message shows the body text if the status differs.
        String body = "<?xml version=\"1.0\"?><D:move xmlns:D=\"DAV:\"><D:target><D:href>" + root + "/src/one.txt</D:href>"
                + "<D:href>" + root + "/src/gone.txt</D:href></D:target></D:move>";
        Response move = send("BMOVE", "/src", body, "Content-Type", "text/xml",
                "Destination", "http://127.0.0.1:" + port + url + "/dst");
        assertEquals("1", read("dst/one.txt"));
        assertEquals(move.text(), 207, move.status);
    }

    @Test
    public void optionsListsTheMethodsAndUnknownMethodsAreRefused() throws Exception {
        Response options = send("OPTIONS", "", null);
        assertEquals(200, options.status);
        assertTrue(options.headers.get("Allow"), options.headers.get("Allow").contains("PROPFIND"));
        assertTrue(options.headers.get("Allow"), options.headers.get("Allow").contains("MKCOL"));

        // An unknown method and LOCK both get 501.
        assertEquals(501, send("FROB", "", null).status);
        assertEquals(501, send("LOCK", "", null).status);
    }
}
