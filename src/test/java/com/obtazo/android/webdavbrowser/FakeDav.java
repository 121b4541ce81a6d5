/*
 * Serves a directory over HTTP on a free loopback port, with one handler that maps each request
 * path onto a file under root and answers by method. Each request is first logged and has its body
 * read in full, then it is dispatched. PROPFIND builds a multistatus listing, while GET and HEAD
 * serve file bytes with an open-ended Range. PUT and DELETE change files and raise ctag, which the
 * listing of a folder's own entry reports. Tests may set gate to stall file bodies after their
 * first 64 kB chunk, and they read sent and bodyEnded from their own threads, hence the volatile
 * and atomic fields.
 */
package com.obtazo.android.webdavbrowser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** A small WebDAV server on 127.0.0.1 over a folder: PROPFIND, GET (Range), HEAD, PUT, DELETE, MKCOL, PROPPATCH. */
public class FakeDav {

    /**
     * Request paths resolve against this directory, and tests place their files in it.
     */
    public final File root;
    final HttpServer server;
    /** "METHOD /path [Range]" of each request, and the bodies of PROPPATCH requests. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Starts at 1 and goes up by one on each PUT and on each DELETE of an existing file.
     */
    volatile int ctag = 1;
    /** Bytes of file bodies sent; a set gate holds each body after its first 64 kB until it opens. */
    final AtomicLong sent = new AtomicLong();
    /**
     * While null, bodies are sent without pausing.
     */
    volatile CountDownLatch gate;
    /**
     * Set false when a body starts and true when it ends, even by error, so tests can wait for the
     * last body to finish.
     */
    volatile boolean bodyEnded;

    public FakeDav(File root) throws IOException {
        this.root = root;
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A single context at "/" receives every path.
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Uses the port actually bound, since it is chosen at start.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String rawPath = ex.getRequestURI().getRawPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // Entries look like "GET /a.txt bytes=4000-", the form TransferServiceTest searches for.
        log.add(method + " " + rawPath + (range != null ? " " + range : ""));
        // URLDecoder turns '+' into a space, so a literal '+' is escaped first and stays '+'.
        // "%23" decodes to '#', so "/a%23b.txt" names the file "a#b.txt".
        File f = new File(root, URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8"));
        // The request body is drained before dispatch for every method, including those that
        // ignore it.
        byte[] body = readAll(ex.getRequestBody());
        switch (method) {
            case "PROPFIND":
                if (!f.exists()) { send(ex, 404, null); return; }
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"http://calendarserver.org/ns/\">");
                propEntry(xml, f, rawPath, true);
                // "Depth: 0" lists only the resource itself; any other value, or none, also lists
                // a folder's children.
                if (f.isDirectory() && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
                    // A trailing slash is ensured so that child names join onto the folder path.
                    String dir = rawPath.endsWith("/") ? rawPath : rawPath + "/";
                    for (File c : f.listFiles()) {
                        // Only spaces and '#' are escaped in child names, and child folders get a
                        // trailing slash.
                        propEntry(xml, c, dir + c.getName().replace(" ", "%20").replace("#", "%23") + (c.isDirectory() ? "/" : ""), false);
                    }
                }
                send(ex, 207, xml.append("</D:multistatus>").toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "GET":
            case "HEAD":
                if (!f.exists()) { send(ex, 404, null); return; }
                // A folder answers 200 with no body.
                if (f.isDirectory()) { send(ex, 200, method.equals("HEAD") ? null : new byte[0]); return; }
                byte[] data = readAll(new FileInputStream(f));
                int status = 200;
                if (range != null && range.startsWith("bytes=")) {
                    // Only the start of the range is read, so "bytes=4000-" on a 10000-byte file
                    // yields 6000 bytes and "bytes 4000-9999/10000". Any end value after '-' is
                    // ignored.
                    int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                    byte[] part = new byte[data.length - from];
                    System.arraycopy(data, from, part, 0, part.length);
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                    data = part;
                    status = 206;
                }
                if (method.equals("HEAD")) {
                    // A length of -1 sends the headers with no body.
                    ex.sendResponseHeaders(status, -1);
                    ex.close();
                } else if (data.length > 0) {
                    sendBody(ex, status, data);
                } else {
                    send(ex, status, data);
                }
                return;
            case "PUT":
                // Creates or overwrites the file. Parent folders are not created here.
                try (OutputStream out = new FileOutputStream(f)) { out.write(body); }
                ctag++;
                send(ex, 201, null);
                return;
            case "DELETE":
                if (!f.exists()) { send(ex, 404, null); return; }
                f.delete();
                ctag++;
                send(ex, 204, null);
                return;
            case "MKCOL":
                // An existing target gets 405. A failing mkdir, for example under a missing
                // parent, gets 409.
                if (f.exists()) { send(ex, 405, null); return; }
                send(ex, f.mkdir() ? 201 : 409, null);
                return;
            case "PROPPATCH":
                // The PROPPATCH body is logged as its own entry after the request line. Nothing is
                // stored, and the reply is always a 200 propstat for the href.
                log.add(new String(body, StandardCharsets.UTF_8));
                send(ex, 207, ("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>" + rawPath
                        + "</D:href><D:propstat><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>").getBytes(StandardCharsets.UTF_8));
                return;
            default:
                send(ex, 405, null);
        }
    }

    private void propEntry(StringBuilder xml, File f, String href, boolean self) {
        // Dates are formatted in GMT with US names, as in "Mon, 01 Jan 2024 00:00:00 GMT".
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        xml.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>")
                .append("<D:getlastmodified>").append(fmt.format(new Date(f.lastModified()))).append("</D:getlastmodified>");
        if (f.isDirectory()) {
            xml.append("<D:resourcetype><D:collection/></D:resourcetype>");
            // Only the requested folder itself carries the ctag and the fixed quota figures that
            // ConnectionServiceTest checks.
            if (self) {
                xml.append("<C:getctag>").append(ctag).append("</C:getctag>")
                        .append("<D:quota-used-bytes>5242880</D:quota-used-bytes><D:quota-available-bytes>1048576</D:quota-available-bytes>");
            }
        } else {
            xml.append("<D:resourcetype/><D:getcontentlength>").append(f.length()).append("</D:getcontentlength>")
                    .append("<D:getcontenttype>application/octet-stream</D:getcontenttype>");
        }
        xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    /**
     * Declares the full length, then writes 64 kB chunks, flushing each and adding it to sent.
     * Before every chunk but the first, it waits up to 10 s on a set gate and then continues
     * whether or not the gate opened. For example, a 32 MiB file is 512 chunks, and with a closed
     * gate only the first 65536 bytes leave. If the client disconnects, the write throws, and
     * finally still marks the body ended and closes the exchange.
     */
    private void sendBody(HttpExchange ex, int status, byte[] data) throws IOException {
        bodyEnded = false;
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = 0; off < data.length; off += 65536) {
                if (off > 0 && gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                int n = Math.min(65536, data.length - off);
                out.write(data, off, n);
                out.flush();
                sent.addAndGet(n);
            }
        } catch (InterruptedException e) {
            // Interruption is rethrown as IOException to fit the handler's signature.
            throw new IOException(e);
        } finally {
            bodyEnded = true;
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        // An empty or null body is sent as length -1, meaning no body at all.
        if (data == null || data.length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, data.length);
            ex.getResponseBody().write(data);
        }
        ex.close();
    }

    /**
     * Reads until read returns no bytes and closes the stream. Tests also use it to read files
     * back.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
