package com.obtazo.android.kwiksync.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.WifiManager;

import com.obtazo.AppTestRunner;
import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.common.utils.AppUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The file-transfer app's HTTP server on 127.0.0.1: the routed /deviceInfo, an unknown path, the
 * connection page and its guard against paths leaving the page's folder.
 */
@RunWith(AppTestRunner.class)
public class WTHttpServerTest {
    private int port;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 finds a free port, and the socket is closed again so the server can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getSystemService(WifiManager.class).getConnectionInfo())
                .setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The port is set before getInst().start(), which binds it.
        WTHttpServer.setPort(port);
        WTHttpServer.getInst().start();
    }

    @After
    public void tearDown() {
        WTHttpServer.getInst().stop();
    }

    private String body(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // For codes of 400 and above, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // The result looks like "200 {...}", so substring(4) removes the three-digit code and the
        // space.
        return c.getResponseCode() + " " + new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void deviceInfoAndUnknownPath() throws Exception {
        String reply = body("/deviceInfo");
        assertTrue(reply, reply.startsWith("200 "));
        JSONObject info = new JSONObject(reply.substring(4));
        assertEquals(AppUtil.getLocalDeviceName(), info.getString("name"));
        // webDavUrl uses port 8989 even though the server itself was started on another port.
        assertEquals("http://127.0.0.1:8989", info.getString("webDavUrl"));
        assertEquals(SSDPSerever.getInstance().getLocalDeviceId(), info.getString("deviceId"));
        // A fresh test environment has no photos, so both capacity and count are 0.
        assertEquals(0, info.getJSONObject("capacity").getLong("photo"));
        assertEquals(0, info.getJSONObject("fileCount").getLong("photo"));

        JSONObject missing = new JSONObject(body("/nope").substring(4));
        // An unknown path is answered with code 1004 in a JSON body, and its message carries the
        // path.
        assertEquals(1004, missing.getInt("code"));
        assertEquals("Function not exist:/nope", missing.getString("message"));
    }

    @Test
    public void connectionPageStaysInItsFolder() throws Exception {
        // The home page refers to the guide script, which is then fetched by that path.
        assertTrue(body("/home").contains("/static/js/guide.js"));
        String js = body("/static/js/guide.js");
        // The script carries the device address, built from the shadowed Wi-Fi address.
        assertTrue(js, js.contains("http://127.0.0.1:8989"));
        // A path whose ".." segments climb out of /static is answered with 404 instead of a file.
        assertTrue(body("/static/../../AndroidManifest.xml").startsWith("404 "));
        String xml = body("/");
        // The root answers XML whose URLBase is the same address as webDavUrl.
        assertTrue(xml, xml.contains("<URLBase>http://127.0.0.1:8989</URLBase>"));
    }
}
