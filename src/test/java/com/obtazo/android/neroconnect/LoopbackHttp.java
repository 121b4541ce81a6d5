/*
 * Sends one HTTP/1.1 request over a plain socket to the loopback address and parses the reply by
 * hand, so tests can reach a server without an HTTP client library. send writes a request head
 * with Connection: close, followed by the optional UTF-8 body. read then parses the status line
 * and headers, and reads the body as chunked, by Content-Length, or to end of stream, checked in
 * that order. line reads one line byte by byte, and both read and the chunk loop build on it.
 */
package com.obtazo.android.neroconnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test helper: one HTTP/1.1 exchange with any method over a socket to 127.0.0.1.
 */
public final class LoopbackHttp {

    /**
     * Headers are keyed case-insensitively, so get("Content-Length") also finds "content-length".
     * For a repeated header name the last value read wins. The body stays an empty array when no
     * body is read, for example for HEAD, so text() returns "".
     */
    public static final class Response {
        public int status;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public byte[] body = new byte[0];

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private LoopbackHttp() {
    }

    /**
     * Binds port 0 on loopback so the system picks a port, reads the number and closes the socket
     * again. The port is free when returned, but nothing holds it until the caller binds it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** @param headers alternating names and values */
    public static Response send(int port, String method, String path, String body, String... headers)
            throws IOException {
        // A null local address leaves the choice of source address to the system.
        return send(null, port, method, path, body, headers);
    }

    /** Sends from the given local loopback address (null: any). Returns null if the server closes without an answer. */
    public static Response send(InetAddress from, int port, String method, String path, String body, String... headers)
            throws IOException {
        try (Socket socket = new Socket()) {
            if (from != null) {
                // Port 0 lets the system pick the local port. Binding before connect makes the
                // request come from that address, for example 127.0.0.2.
                socket.bind(new InetSocketAddress(from, 0));
            }
            // Five-second connect timeout. A port with nothing listening fails here with
            // ConnectException.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
            // With a ten-second read timeout, a server that never answers ends in
            // SocketTimeoutException instead of blocking the test.
            socket.setSoTimeout(10000);
            // A null body sends neither Content-Length nor body bytes. An empty string sends
            // Content-Length: 0.
            byte[] content = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            // Connection: close makes the server end the connection after one reply, which is what
            // lets the read-to-end branch in read finish.
            StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nConnection: close\r\n");
            // Headers come as name, value pairs. An odd count throws
            // ArrayIndexOutOfBoundsException at headers[i + 1].
            for (int i = 0; i < headers.length; i += 2) {
                head.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
            }
            if (content != null) {
                // The length counts UTF-8 bytes, not characters: a body of "é" gives
                // Content-Length: 2.
                head.append("Content-Length: ").append(content.length).append("\r\n");
            }
            head.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (content != null) {
                out.write(content);
            }
            out.flush();
            // A reply to HEAD may carry Content-Length but has no body, so no body is read for it.
            return read(socket.getInputStream(), !method.equals("HEAD"));
        }
    }

    private static Response read(InputStream in, boolean withBody) throws IOException {
        String statusLine = line(in);
        // Null means the stream ended before any byte arrived, meaning the server closed without
        // answering.
        if (statusLine == null) {
            return null;
        }
        Response response = new Response();
        // The status is the second space-separated token: "HTTP/1.1 404 Not Found" gives 404.
        response.status = Integer.parseInt(statusLine.split(" ")[1]);
        for (String l = line(in); l != null && l.length() > 0; l = line(in)) {
            int colon = l.indexOf(':');
            response.headers.put(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
        }
        if (!withBody) {
            return response;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String encoding = response.headers.get("Transfer-Encoding");
        // Chunked framing is checked before Content-Length, as HTTP/1.1 requires when both are
        // present.
        if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("chunked")) {
            // Each size line is hex, with any extension after ';' dropped: "1a;x=y" gives 26. The
            // loop ends at size 0, and trailers after it are not read.
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(size));
                // Consumes the line break that follows each chunk's data.
                line(in);
            }
        } else if (response.headers.containsKey("Content-Length")) {
            // readNBytes returns fewer bytes than asked if the stream ends early, so a short body
            // is kept as it is.
            body.write(in.readNBytes(Integer.parseInt(response.headers.get("Content-Length"))));
        } else {
            // With no length given, the body runs until the server closes the connection.
            body.write(in.readAllBytes());
        }
        response.body = body.toByteArray();
        return response;
    }

    /**
     * Returns the line without its terminator. A CR anywhere in the line is dropped, not only
     * before LF. Null comes back only at end of stream with nothing read, so a last line without
     * LF is still returned. ISO-8859-1 maps each byte to one char, so decoding cannot fail.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream l = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                l.write(c);
            }
        }
        return c == -1 && l.size() == 0 ? null : l.toString(StandardCharsets.ISO_8859_1);
    }
}
