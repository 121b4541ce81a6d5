/*
 * Starts the WebDAV screen with the HTTP, WebDAV and SSDP servers bound to free loopback ports. It
 * first checks that the HTTP home page answers. It then sends a PROPFIND from a background thread
 * and waits for the permission dialog naming 127.0.0.1. After the user allows it, the request must
 * get 207. The white list of allowed computers is reset before and after each test so one test's
 * approval does not carry over.
 */
package com.obtazo.android.kwiksync.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.obtazo.AppTestRunner;
import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.http.WTHttpServer;
import com.obtazo.android.kwiksync.webdav.NeroAuthorizationHelper;
import com.obtazo.common.utils.PermissionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WebDAV screen starts the HTTP and WebDAV servers on 127.0.0.1 and puts a new computer's
 * request to the user.
 */
@RunWith(AppTestRunner.class)
public class WebDavActivityTest {
    private int mDavPort;
    private int mHttpPort;
    private ActivityController<WebDavActivity> mController;

    /**
     * The socket is closed by the time the port is returned, so a server can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The white list of allowed computers as a fresh process has it: empty. */
    private static void forgetAllowedComputers() throws Exception {
        // Nulls the static singleton by reflection, so the next access builds an empty list.
        java.lang.reflect.Field whiteList = NeroAuthorizationHelper.class.getDeclaredField("instance");
        whiteList.setAccessible(true);
        whiteList.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        forgetAllowedComputers();
        mDavPort = freePort();
        mHttpPort = freePort();
        // Ports, network and permissions are all set before the activity is built, because the
        // test talks to its servers without waiting for them to start.
        System.setProperty("kwiksync.webdav.port", String.valueOf(mDavPort));
        WTHttpServer.setPort(mHttpPort);
        SSDPSerever.setNetwork("127.0.0.1", freePort(), "127.0.0.1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.storagePermissions());
        mController = Robolectric.buildActivity(WebDavActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        mController.pause().stop().destroy();
        System.clearProperty("kwiksync.webdav.port");
        forgetAllowedComputers();
    }

    /**
     * Reads only the first 12 bytes of the reply, "HTTP/1.1 207", and parses characters 9 to 11.
     * If the stream ends early, parsing throws. The 20 s timeout covers the time the request waits
     * for the user's answer.
     */
    private static int propfind(int port) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(("PROPFIND / HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\nDepth: 1\r\nContent-Length: 0\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] head = new byte[12];
            int n = 0;
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return Integer.parseInt(new String(head, 9, 3, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void serversAnswerOnLoopbackAndANewComputerIsPutToTheUser() throws Exception {
        HttpURLConnection home = (HttpURLConnection) new URL("http://127.0.0.1:" + mHttpPort + "/").openConnection();
        assertEquals(200, home.getResponseCode());
        home.disconnect();

        AtomicReference<Integer> status = new AtomicReference<>();
        // Runs on its own thread because the request stays open until the dialog is answered,
        // while the test thread must idle the main looper for the dialog to appear. Any failure is
        // stored as -1.
        Thread computer = new Thread(() -> {
            try {
                status.set(propfind(mDavPort));
            } catch (Exception e) {
                status.set(-1);
            }
        });
        computer.start();
        AlertDialog ask = null;
        // Polls up to 500 times, 20 ms apart (about 10 s), and accepts only a dialog that is
        // actually showing.
        for (int i = 0; i < 500 && ask == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            ask = latest != null && latest.isShowing() ? latest : null;
        }
        assertTrue(shadowOf(ask).getMessage().toString().contains("127.0.0.1"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Keeps idling while waiting, so work the allow button posted to the main thread still
        // runs; 207 shows the request went through.
        for (int i = 0; i < 500 && status.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Integer.valueOf(207), status.get());
    }
}
