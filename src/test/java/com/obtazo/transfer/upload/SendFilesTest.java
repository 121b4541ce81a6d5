/*
 * Tests the sending side from start to end: uploadFileGroup sends files to the paired device, here
 * the app's own file server on loopback, and reports the outcome through onError, which
 * RecordingListener stores and await polls for. setUp starts the server and pairs with it, and
 * answerConfirm sets how the receiving side answers the prompt. Tests check the saved bytes under
 * Pictures/WiFi+Transfer, the error code for each refusal, and that a receiver's end stops the
 * sender after one chunk.
 */
package com.obtazo.transfer.upload;

import android.os.Environment;
import android.os.Looper;

import com.obtazo.AppTestRunner;
import com.obtazo.common.BaseApplication;
import com.obtazo.common.entity.Device;
import com.obtazo.fileserver.FileServerFixture;
import com.obtazo.fileserver.service.file.AlbumFileManager;
import com.obtazo.transfer.PairManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending to the file server on 127.0.0.1: create, chunked upload and end, as
 * MainViewModel starts it once the user has picked files.
 */
@RunWith(AppTestRunner.class)
public class SendFilesTest {
    /**
     * Port of the app's file server, also given to ReceiverPeer so it can post end back to it.
     */
    private int mPort;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        mPort = FileServerFixture.start();
        UploadFileManager.getInstance().init();
        Device peer = new Device();
        peer.setId("peer");
        peer.setIp("127.0.0.1");
        peer.setPort(mPort);
        // Pairing with its own server puts the sender and the receiver in one process.
        PairManager.getInstance().setCurrentDevice(peer);
        mDir = Files.createTempDirectory("send").toFile();
    }

    @After
    public void tearDown() {
        FileServerFixture.stop();
    }

    @Test
    public void twoFilesArriveWhole() throws Exception {
        // 4 MiB + 1 goes as a full chunk and a 1-byte one; the second file is 1 byte.
        byte[] big = new byte[4 * 1024 * 1024 + 1];
        // Seeded random bytes repeat on each run and differ from position to position, so swapped
        // or lost chunks would show.
        new Random(7).nextBytes(big);
        File a = write("a.jpg", big);
        File b = write("b.jpg", new byte[]{42});
        answerConfirm(AlbumFileManager.AcceptType.Accepted);

        RecordingListener listener = new RecordingListener();
        UploadFileManager.getInstance().uploadFileGroup(new ArrayList<>(Arrays.asList(a, b)),
                new AtomicBoolean(false), new AtomicBoolean(false), listener);
        FileTransferUtil.FileTransferResult result = listener.await();

        assertEquals(FileTransferUtil.FileTransferError.Ok, result.mErrorCode);
        // The last total progress reported must be exactly 100.
        assertEquals(100f, listener.mPercent, 0f);
        File saved = new File(FileServerFixture.storageRoot(), Environment.DIRECTORY_PICTURES + "/WiFi+Transfer");
        assertArrayEquals(big, Files.readAllBytes(new File(saved, "a.jpg").toPath()));
        assertArrayEquals(new byte[]{42}, Files.readAllBytes(new File(saved, "b.jpg").toPath()));
    }

    @Test
    public void anEmptyFileIsLeftOutAndTheOthersArrive() throws Exception {
        // A 0-byte file is left out, yet the send still ends Ok and the other file arrives.
        File empty = write("empty.jpg", new byte[0]);
        File b = write("b.jpg", new byte[]{42});
        answerConfirm(AlbumFileManager.AcceptType.Accepted);

        assertEquals(FileTransferUtil.FileTransferError.Ok, send(empty, b));
        File saved = new File(FileServerFixture.storageRoot(), Environment.DIRECTORY_PICTURES + "/WiFi+Transfer");
        assertArrayEquals(new byte[]{42}, Files.readAllBytes(new File(saved, "b.jpg").toPath()));
    }

    @Test
    public void refusedBusyTimeoutAndUnreachableReachTheListener() throws Exception {
        File a = write("a.jpg", new byte[]{1, 2, 3});
        // Rejected by the user ends the send as Refused.
        answerConfirm(AlbumFileManager.AcceptType.Rejected);
        assertEquals(FileTransferUtil.FileTransferError.Refused, send(a));

        // Setting the AlbumFileManager listener directly replaces the prompt, so its return value
        // is the answer: Timeout ends as AcceptTimeout and Busy as BusyTransfer.
        AlbumFileManager.getInstance().setOnUploadConfirmListener(name -> AlbumFileManager.AcceptType.Timeout);
        assertEquals(FileTransferUtil.FileTransferError.AcceptTimeout, send(a));

        AlbumFileManager.getInstance().setOnUploadConfirmListener(name -> AlbumFileManager.AcceptType.Busy);
        assertEquals(FileTransferUtil.FileTransferError.BusyTransfer, send(a));

        // A peer whose server is gone is a network failure, not a sent file.
        FileServerFixture.stop();
        // With the server stopped, nothing listens on the paired port.
        assertEquals(FileTransferUtil.FileTransferError.ClientNetworkFailed, send(a));
    }

    @Test
    public void receiverCancelStopsTheSenderMidFile() throws Exception {
        // Given the app's port, so its end request reaches the sender's server.
        ReceiverPeer receiver = new ReceiverPeer(mPort);
        try {
            Device peer = new Device();
            peer.setIp("127.0.0.1");
            // The sender now targets the ReceiverPeer instead of its own server.
            peer.setPort(receiver.getListeningPort());
            PairManager.getInstance().setCurrentDevice(peer);
            AtomicBoolean cancel = new AtomicBoolean(false);
            // As the main screen does when the receiver ends the transfer.
            UploadFileManager.getInstance().registerReceiverUploadChangeListener(new UploadFileManager.OnReceiverChangeListener() {
                @Override
                public void onReceiverPause(boolean isSuccess, String taskId, String reason) {
                }

                @Override
                public void onReceiverResume(boolean isSuccess, String taskId, String reason) {
                }

                @Override
                public void onReceiverEnd(boolean isSuccess, String taskId, String reason) {
                    // This is the same flag passed to uploadFileGroup, so the sender stops before
                    // its next chunk.
                    cancel.set(true);
                }
            });
            // 4 MiB + 1 bytes means two chunks, so stopping after the first leaves one chunk sent.
            File big = write("big.jpg", new byte[4 * 1024 * 1024 + 1]);

            RecordingListener listener = new RecordingListener();
            UploadFileManager.getInstance().uploadFileGroup(new ArrayList<>(Arrays.asList(big)), cancel,
                    new AtomicBoolean(false), listener);
            // The stop is reported as ReceiverPaused, and the receiver counted only one chunk.
            assertEquals(FileTransferUtil.FileTransferError.ReceiverPaused, listener.await().mErrorCode);
            assertEquals(1, receiver.mChunks.get());
        } finally {
            receiver.stop();
        }
    }

    private FileTransferUtil.FileTransferError send(File... files) throws Exception {
        RecordingListener listener = new RecordingListener();
        UploadFileManager.getInstance().uploadFileGroup(new ArrayList<>(Arrays.asList(files)),
                new AtomicBoolean(false), new AtomicBoolean(false), listener);
        return listener.await().mErrorCode;
    }

    /**
     * The user's answer, given from the UI thread while the server waits for it.
     */
    private void answerConfirm(AlbumFileManager.AcceptType answer) {
        // init is called again before each new answer, which the refusal test sets three times.
        UploadFileManager.getInstance().init();
        UploadFileManager.getInstance().setOnReceiveConfirmListener(deviceName ->
                new Thread(() -> UploadFileManager.getInstance().accept(answer)).start());
    }

    private File write(String name, byte[] data) throws Exception {
        File file = new File(mDir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static class RecordingListener extends UploadProgressListener {
        final AtomicReference<FileTransferUtil.FileTransferResult> mResult = new AtomicReference<>();
        /**
         * volatile because the upload thread writes it and the test thread reads it.
         */
        volatile float mPercent;

        @Override
        public void onError(FileTransferUtil.FileTransferResult result) {
            mResult.set(result);
        }

        @Override
        public void onTotalProgress(UploadFileInfo uploadFileInfo, float totalProgress) {
            mPercent = totalProgress;
        }

        @Override
        public void onSpeedChange(String str) {
        }

        /**
         * Waits up to 30 s, draining the main looper so results posted to the main thread reach
         * onError, and fails if none arrived.
         */
        FileTransferUtil.FileTransferResult await() throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            while (mResult.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull("no result", mResult.get());
            return mResult.get();
        }
    }
}
