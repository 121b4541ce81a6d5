package com.obtazo.android.kwiksync.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.obtazo.AppTestRunner;
import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.common.DeviceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The PC-sync app's HTTP server (port set by kwiksync.http.port, on 127.0.0.1): device description,
 * DriveSpan /info, /disks and /file with ranges, the connection page and its script.
 */
@RunWith(AppTestRunner.class)
public class WTHttpServerTest {
    /**
     * Set only once, so every test and the server's setPort use the same port.
     */
    static int port;

    /**
     * Binds port 0 to get an ephemeral port from the OS, keeps its number and closes the socket so
     * the server can bind it; later calls return the cached value.
     */
    static int freePort() {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return port;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        freePort();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = wifi.getConnectionInfo();
        // This address is what the description and info answers are later checked to carry in
        // their URLs.
        Shadows.shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        WTHttpServer.setPort(port);
        WTHttpServer.getInst().start();
        // Confirms the server bound the chosen port, so the requests below reach it.
        assertEquals("listening port", port, WTHttpServer.getInst().getListeningPort());
    }

    @After
    public void tearDown() {
        WTHttpServer.getInst().stop();
    }

    static HttpURLConnection get(String path, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Headers are given as alternating names and values, so their count must be even.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        return c;
    }

    static String body(HttpURLConnection c) throws Exception {
        // A status of 400 or above has its body on the error stream; getInputStream throws for
        // those.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void describesDeviceAndItsDisks() throws Exception {
        String xml = body(get("/"));
        assertTrue(xml, xml.contains("<modelName>WiFi+Transfer</modelName>"));
        assertTrue(xml, xml.contains("<presentationURL>http://127.0.0.1:" + port + "/home</presentationURL>"));

        JSONObject info = new JSONObject(body(get("/info")));
        assertEquals(SSDPSerever.getInstance().getLocalDeviceId(), info.getString("ID"));
        assertEquals(DeviceHelper.getLocalDeviceName(), info.getString("Name"));
        assertEquals("http://127.0.0.1:" + port, info.getString("Url"));

        JSONArray disks = new JSONArray(body(get("/disks")));
        // The first disk listed is expected to be the primary external storage.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                disks.getJSONObject(0).getString("Path"));
    }

    @Test
    public void handsTasksToTheEngine() throws Exception {
        HttpURLConnection list = get("/task");
        assertEquals(200, list.getResponseCode());
        assertEquals(0, new JSONObject(body(list)).getJSONArray("Tasks").length());
        // An unknown task id gives 404.
        assertEquals(404, get("/task/none").getResponseCode());
    }

    @Test
    public void sendsFileWholeAndInRanges() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "a b.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // Spaces are percent-encoded in the location header, so "a b.txt" is sent as "a%20b.txt"
        // and the server must decode it.
        String location = f.getAbsolutePath().replace(" ", "%20");

        HttpURLConnection whole = get("/file", "location", location);
        assertEquals(200, whole.getResponseCode());
        assertEquals("0123456789", body(whole));

        HttpURLConnection head = get("/file", "location", location, "Range", "bytes=0-3");
        assertEquals(206, head.getResponseCode());
        assertEquals("bytes 0-3/10", head.getHeaderField("Content-Range"));
        assertEquals("0123", body(head));

        // A suffix range of 3 bytes on a 10-byte file starts at 10 - 3 = 7 and ends at 9.
        HttpURLConnection tail = get("/file", "location", location, "Range", "bytes=-3");
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 7-9/10", tail.getHeaderField("Content-Range"));
        assertEquals("789", body(tail));

        // A suffix longer than the file is clamped: 10 - 20 would be negative, so the start is 0
        // and the whole file is sent as 0-9.
        HttpURLConnection longTail = get("/file", "location", location, "Range", "bytes=-20");
        assertEquals(206, longTail.getResponseCode());
        assertEquals("bytes 0-9/10", longTail.getHeaderField("Content-Range"));
        assertEquals("0123456789", body(longTail));

        // An open range runs from 8 to the last byte, 9.
        HttpURLConnection open = get("/file", "location", location, "Range", "bytes=8-");
        assertEquals("89", body(open));

        // Start 12 lies past the last byte, 9, so the range cannot be satisfied.
        assertEquals(416, get("/file", "location", location, "Range", "bytes=12-").getResponseCode());
        assertEquals(404, get("/file", "location", f.getAbsolutePath() + ".gone").getResponseCode());
        File outside = tmp.newFile("private.txt");
        // A file outside external storage is refused as forbidden rather than sent.
        assertEquals(403, get("/file", "location", outside.getAbsolutePath()).getResponseCode());
    }

    @Test
    public void servesConnectionPage() throws Exception {
        assertTrue(body(get("/home")).contains("/static/js/guide.js"));
        String js = body(get("/static/js/guide.js"));
        // The script is checked for a fixed loopback URL on port 8989, not the test port, and for
        // the absence of the other fixed address.
        assertTrue(js, js.contains("http://127.0.0.1:8989") && !js.contains("192.168.101.8"));
        HttpURLConnection css = get("/static/css/guide.css");
        assertEquals("text/css", css.getContentType());
        String bat = body(get("/map.bat"));
        // The batch file must begin with its echo-off line and a bare newline, and must map the
        // same loopback URL with net use.
        assertTrue(bat, bat.startsWith("@echo off\n") && bat.contains("net use * http://127.0.0.1:8989"));
    }
}
