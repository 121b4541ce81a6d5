/*
 * Tests the receiving side by posting to the app's file server over loopback as a peer would: an
 * exchange registers the peer, create asks the user, an upload writes a file with progress, and
 * Cancel on the receive screen sends end to the peer. setUp starts the server and the SenderPeer,
 * accepts every prompt from a separate thread and records prompts, percents and file names into
 * the lists; tearDown stops both servers. The lists are filled on server threads and read after
 * the posts return.
 */
package com.obtazo.transfer.receive;

import android.os.Environment;
import android.os.Looper;

import com.obtazo.AppTestRunner;
import com.obtazo.common.encrypt.EncryptHelper;
import com.obtazo.common.entity.Device;
import com.obtazo.common.http.ContentType;
import com.obtazo.common.http.NetRequestUtil;
import com.obtazo.common.utils.JsonConvert;
import com.obtazo.fileserver.FileServerFixture;
import com.obtazo.fileserver.service.file.AlbumFileManager;
import com.obtazo.transfer.R;
import com.obtazo.transfer.activity.ReceiveActivity;
import com.obtazo.transfer.upload.UploadFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving from a peer on 127.0.0.1: the user is asked, accepted files are written with progress,
 * and Cancel on the receive screen tells the sender to end.
 */
@RunWith(AppTestRunner.class)
public class ReceiveFilesTest {
    /**
     * Base URL of the app's file server, with the port the fixture returns.
     */
    private String mBase;
    /**
     * The sending phone's server, which records what the receiver sends back on cancel.
     */
    private SenderPeer mPeer;
    /**
     * Shared by every post; the upload headers added later stay in it for the posts that follow.
     */
    private final Map<String, String> mHeaders = new HashMap<>();
    private final List<String> mAsked = new ArrayList<>();
    private final List<Integer> mPercents = new ArrayList<>();
    private final List<String> mReceived = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mBase = "http://127.0.0.1:" + FileServerFixture.start();
        mPeer = new SenderPeer();
        // The bearer token is the encrypted form of peer-1, the same id the exchanged Device
        // carries.
        mHeaders.put("Authorization", "Bearer " + EncryptHelper.encrypt("peer-1"));
        UploadFileManager.getInstance().init();
        UploadFileManager.getInstance().setOnReceiveConfirmListener(deviceName -> {
            mAsked.add(deviceName);
            // accept is called from its own thread, so the callback returns before the answer is
            // given.
            new Thread(() -> UploadFileManager.getInstance().accept(AlbumFileManager.AcceptType.Accepted)).start();
        });
        AlbumFileManager.getInstance().registerFileReceiveListener(new ReceiveProgressListener() {
            @Override
            public void onStarted(String deviceId, String deviceName, String taskId) {
            }

            @Override
            public void onCompleted(int nSuccessedCnt) {
            }

            @Override
            protected void onOneFileReceived(AlbumFileManager.UploadFileInfo uploadFileInfo) {
                // Names of fully written files, in order of arrival.
                mReceived.add(uploadFileInfo.name);
            }

            @Override
            protected void onTotalProgress(AlbumFileManager.UploadFileInfo uploadFileInfo, String deviceName, String deviceId, int totalPercent) {
                // Each total percent reported, so the last one can be checked.
                mPercents.add(totalPercent);
            }
        });
    }

    @After
    public void tearDown() {
        mPeer.stop();
        FileServerFixture.stop();
    }

    @Test
    public void acceptedFileIsWrittenWithProgressAndCancelEndsTheSender() throws Exception {
        Device peer = new Device();
        peer.setId("peer-1");
        peer.setName("Peer phone");
        peer.setIp("127.0.0.1");
        peer.setPort(mPeer.getListeningPort());
        // A peer that sends no id is refused and does not spoil the later exchanges.
        assertEquals(1003, post("/info/v1/exchange", "{\"name\":\"Old phone\"}"));
        // An exchange with an id succeeds and makes the peer known, which is why the prompt below
        // names it Peer phone.
        assertEquals(0, post("/info/v1/exchange", JsonConvert.toJson(peer)));
        ActivityController<ReceiveActivity> screen = Robolectric.buildActivity(ReceiveActivity.class).setup();
        // Create announces two files, 4 and 2 bytes, for a total of 6.
        assertEquals(0, post("/filedrop/v1/create", "{\"task_id\":\"t1\",\"size\":6,\"files\":["
                + "{\"id\":\"f1\",\"name\":\"p.jpg\",\"size\":4,\"mime_type\":\"image/jpeg\",\"last_modified\":1},"
                + "{\"id\":\"f2\",\"name\":\"q.jpg\",\"size\":2,\"mime_type\":\"image/jpeg\",\"last_modified\":1}]}"));
        // Exactly one prompt is expected for the whole task, carrying the peer's name.
        assertEquals(1, mAsked.size());
        assertEquals("Peer phone", mAsked.get(0));

        mHeaders.put("X-Task-Id", "t1");
        mHeaders.put("X-File-Id", "f1");
        // bytes 0-3/4 covers the whole 4-byte file f1 in a single chunk.
        mHeaders.put("Content-Range", "bytes 0-3/4");
        byte[] data = {1, 2, 3, 4};
        assertEquals(0, NetRequestUtil.executePostRequest(mBase + "/filedrop/v1/upload", mHeaders, data, 0, 4, 1,
                false, true).mServerResponse.mCode);
        File saved = new File(FileServerFixture.storageRoot(), Environment.DIRECTORY_PICTURES + "/WiFi+Transfer/p.jpg");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        assertEquals("p.jpg", mReceived.get(0));
        // 4 of 6 bytes are in: 4 * 100 / 6 = 66.67, reported as 66.
        assertEquals(66, (int) mPercents.get(mPercents.size() - 1));

        AtomicBoolean cancelled = new AtomicBoolean();
        // Registered before Cancel is clicked, so the self-cancel callback is not missed.
        UploadFileManager.getInstance().registerSelfCancelReceiveListener(() -> cancelled.set(true));
        screen.get().findViewById(R.id.btnCancel).performClick();
        // Polls up to 20 s, draining the main looper so the cancel's result can finish the screen.
        long end = System.currentTimeMillis() + 20000;
        while (!screen.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(screen.get().isFinishing());
        // The cancel flag is checked after the screen has been taken through the rest of its
        // lifecycle.
        screen.pause().stop().destroy();
        assertTrue(cancelled.get());
        // The peer must have had exactly one request, the end for task t1.
        assertEquals(1, mPeer.mRequests.size());
        assertTrue(mPeer.mRequests.get(0), mPeer.mRequests.get(0).startsWith("/filedrop/v1/end {\"task_id\":\"t1\""));

        // The sender's end then closes the task here; the unsent file never appears.
        assertEquals(0, post("/filedrop/v1/end", "{\"task_id\":\"t1\"}"));
        // The task's progress entry is gone once the end is handled.
        assertFalse(AlbumFileManager.getInstance().getUploadProgressInfoMap().containsKey("t1"));
        assertFalse(new File(saved.getParentFile(), "q.jpg").exists());
    }

    /**
     * Returns the server's code field, such as 0 on success or 1003 for the exchange without an
     * id.
     */
    private int post(String path, String json) {
        return NetRequestUtil.executePostRequest(mBase + path, mHeaders, json, ContentType.App_Json, 1, false, false)
                .mServerResponse.mCode;
    }
}
