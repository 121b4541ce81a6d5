package com.obtazo.android.kwiksync.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtazo.android.kwiksync.nativeLayer.CTaskHandler;
import com.obtazo.android.kwiksync.nativeLayer.Interface.ITaskExecutorCallbackListener;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.HttpResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** TaskManagerHelper's HTTP and upload callbacks, against a PC peer on 127.0.0.1. */
@RunWith(com.obtazo.AppTestRunner.class)
public class TaskManagerHelperCallbacksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Queued responses are served in order, and takeRequest returns the recorded requests in the
     * order they arrived.
     */
    private MockWebServer peer;

    @Before
    public void startPeer() throws Exception {
        peer = new MockWebServer();
        // Port 0 lets the system pick a free port on loopback.
        peer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopPeer() throws Exception {
        peer.shutdown();
    }

    @Test
    public void httpCallbackSendsTheNativeRequestAndReturnsThePeersAnswer() throws Exception {
        ITaskExecutorCallbackListener callbacks = TaskManagerHelper.getInst().getCallbackListener();
        peer.enqueue(new MockResponse().setResponseCode(201).setBody("made"));
        // Method code 1 goes out as POST, as the check on the recorded request shows, and the
        // header string uses the "name:value" form.
        HttpResult result = callbacks.onHttpCallback(peer.url("/x").toString(), 1, "Content-Type:text/plain", "hi");
        assertEquals(201, result.HttpStatusCode);
        assertEquals("made", result.ResponseBody);
        RecordedRequest request = peer.takeRequest();
        assertEquals("POST", request.getMethod());
        // startsWith allows the HTTP client to append a charset to the type.
        assertTrue(request.getHeader("Content-Type").startsWith("text/plain"));
        assertEquals("hi", request.getBody().readUtf8());

        // An unknown method code sends nothing; a peer that is gone is status -1.
        assertEquals(400, callbacks.onHttpCallback(peer.url("/x").toString(), 9, "", "").HttpStatusCode);
        // No request arrives within 200 ms, so the refused call sent nothing.
        assertNull(peer.takeRequest(200, TimeUnit.MILLISECONDS));
        // Port 1 on loopback normally has no listener, so the request gets no HTTP answer and the
        // status is -1.
        assertEquals(-1, callbacks.onHttpCallback("http://127.0.0.1:1/x", 0, "", "").HttpStatusCode);
    }

    @Test
    public void copyToARemoteDeviceUploadsTheFileInBlocksOfByteRanges() throws Exception {
        // 1 MiB plus 4 bytes splits into one full block of 1048576 bytes and a 4-byte tail.
        byte[] data = new byte[1024 * 1024 + 4];
        // Multiplying by 31 and truncating to a byte makes neighbouring bytes differ, so a wrongly
        // placed range fails the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File file = tmp.newFile("big.bin");
        Files.write(file.toPath(), data);
        // One queued response per expected block; a default MockResponse answers 200 with an empty
        // body.
        peer.enqueue(new MockResponse());
        peer.enqueue(new MockResponse());

        // The listener may add states from another thread while the test thread reads the list.
        List<CEnumObject.TaskStatus> states = new CopyOnWriteArrayList<>();
        ITaskStateChanged listener = (status, extension) -> states.add(status.TaskStatus_2);
        TaskManagerHelper.getInst().addStateChangeListener(listener);
        CTaskHandler handler = TaskManagerHelper.getInst().getTaskHandler();
        // The trailing slash is removed so that the paths the engine appends to the device Url do
        // not start with a double slash.
        String url = peer.url("").toString().replaceAll("/$", "");
        HttpResult posted = handler.handleTask(CEnumObject.HttpMethod.POST, "/task",
                "{\"Type\":2,\"Targets\":[{\"Device\":{\"ID\":\"pc\",\"Url\":\"" + url + "\"},\"Disk\":{\"Path\":\"/d\"}}],"
                        + "\"Files\":[{\"Path\":\"" + file.getPath() + "\",\"Size\":" + data.length + "}]}");
        // The task ID from the POST answer is used for the later GET of the task's status.
        String id = new JSONObject(posted.ResponseBody).getString("ID");

        // The 10-second timeouts make a stalled engine fail the test instead of hanging it.
        RecordedRequest first = peer.takeRequest(10, TimeUnit.SECONDS);
        RecordedRequest second = peer.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("PUT", first.getMethod());
        // offset is where the block starts in the file, and path is the target disk path "/d"
        // joined with the file name.
        assertEquals("0", first.getRequestUrl().queryParameter("offset"));
        assertEquals("/d/big.bin", first.getRequestUrl().queryParameter("path"));
        assertEquals(1024 * 1024, first.getBodySize());
        // The range end is inclusive: bytes 0 to 1048575 of a 1048580-byte file make exactly
        // 1048576 bytes.
        assertEquals("bytes 0-1048575/1048580", first.getHeader("Content-Range"));
        // The second block starts right after the first and carries the remaining 4 bytes.
        assertEquals("1048576", second.getRequestUrl().queryParameter("offset"));
        assertArrayEquals(Arrays.copyOfRange(data, 1024 * 1024, data.length), second.getBody().readByteArray());

        // The state listeners see the task copy and end.
        for (int i = 0; i < 500 && !states.contains(CEnumObject.TaskStatus.done); i++) {
            // Up to 500 polls of 10 ms give the task about 5 seconds to report done.
            Thread.sleep(10);
        }
        // The listener is removed because it was added to the shared singleton and would otherwise
        // stay for later tests.
        TaskManagerHelper.getInst().removeStateChangeListener(listener);
        assertEquals(CEnumObject.TaskStatus.done.getValue(),
                new JSONObject(handler.handleTask(CEnumObject.HttpMethod.GET, "/task/" + id, "").ResponseBody).getInt("TaskStatus"));
        // The first reported state is copying and the last is done.
        assertEquals(CEnumObject.TaskStatus.copying, states.get(0));
        assertEquals(CEnumObject.TaskStatus.done, states.get(states.size() - 1));
    }
}
