/*
 * Each test runs against the app connected through AppConnection to a loopback PC peer, with a
 * ten-byte photo both on disk in the public pictures folder and in the fake media store. Commands
 * enter through handleMessage as the PC's JSON text. Text answers are read back as TEXT messages
 * from the peer, while browse and file_list answers arrive as transfer requests that the peer acks
 * before reading the data. Files pushed from the PC go through handleTransferRequest and then
 * handleTransferData with the same transfer id.
 */
package com.obtazo.android.kwiksync.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.provider.MediaStore;

import com.obtazo.AppTestRunner;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.network.message.TransferAckMessage;
import com.obtazo.airborne.client.network.message.TransferDataMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;
import com.obtazo.android.kwiksync.R;
import com.obtazo.android.kwiksync.exception.WifiSyncException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * WifiSyncServer answers the JSON commands the PC sends (as the main screen hands each text
 * message to it): by text for device info, storage details and deletes, by a transfer for the
 * media list; a bad message or an old PC is refused with the text the user sees. A file pushed by
 * the PC is stored in the public media folder of its type and the PC is told where; a target
 * outside that folder and an unreadable description are refused.
 */
@RunWith(AppTestRunner.class)
public class WifiSyncServerTest {

    /**
     * The photo made for each test; its path names it in every command.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        FakeMediaStore.PHOTOS.clear();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        photo = new File(dir, "p1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[10]);
        }
        // Id 11 and size 10 match the file written above, so detail_info counts one photo of ten
        // bytes.
        FakeMediaStore.addPhoto(11, "p1.jpg", photo.getPath(), 10);
    }

    @Test
    public void answersThePcCommands() throws Exception {
        try (AppConnection pc = new AppConnection()) {
            WifiSyncServer server = WifiSyncServer.getInstance();

            // handleMessage returns false for info, and true only for the disconnect command at
            // the end.
            assertFalse(server.handleMessage(pc.app, "{\"cmd\":\"info\",\"version\":\"3.0\"}"));
            JSONObject info = text(pc);
            assertEquals("info", info.getString("ret"));
            // Compared through get, so the code must be the integer 0, not the string "0".
            assertEquals(0, info.get("code"));
            assertEquals(305, info.getInt("appId"));

            server.handleMessage(pc.app, "{\"cmd\":\"detail_info\"}");
            JSONObject detail = text(pc);
            assertEquals("detail_info", detail.getString("ret"));
            assertEquals(0, detail.get("code"));
            JSONObject storage = detail.getJSONArray("storage").getJSONObject(0);
            assertEquals(1, storage.getLong("photo_number"));
            assertEquals(10, storage.getLong("photo_size"));

            server.handleMessage(pc.app, "{\"cmd\":\"browse\",\"id\":5,\"type\":\"photo\",\"filter\":{}}");
            TransferRequestMessage req = (TransferRequestMessage) pc.peer.next(MessageType.TRANSFER_REQ, 5000);
            // The kind of transfer travels as JSON in the request's MIME type field.
            assertEquals("browse", new JSONObject(req.getMimeType()).getString("mimeType"));
            pc.peer.send(new TransferAckMessage(true, req.getCookie(), 0));
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            // Data chunks are gathered until the announced size is reached, then parsed as one
            // JSON answer.
            while (list.size() < req.getSize()) {
                list.write(((TransferDataMessage) pc.peer.next(MessageType.TRANSFER_DATA, 5000)).getData());
            }
            JSONObject browse = new JSONObject(list.toString("UTF-8"));
            assertEquals("browse", browse.getString("ret"));
            assertEquals(0, browse.get("code"));
            JSONArray items = browse.getJSONArray("items");
            assertEquals(1, items.length());
            assertEquals(photo.getPath(), items.getJSONObject(0).getString("path"));

            server.handleMessage(pc.app, "{\"cmd\":\"file_list\",\"type\":\"photo\",\"path\":[\"" + photo.getPath() + "\"]}");
            req = (TransferRequestMessage) pc.peer.next(MessageType.TRANSFER_REQ, 5000);
            assertEquals("p1.jpg", req.getName());
            // The request carries the file's own name and size, and the ten bytes come in one data
            // message.
            assertEquals(10, req.getSize());
            JSONObject description = new JSONObject(req.getMimeType());
            assertEquals("file", description.getString("mimeType"));
            assertEquals(photo.getPath(), description.getString("filePath"));
            pc.peer.send(new TransferAckMessage(true, req.getCookie(), 0));
            assertEquals(10, ((TransferDataMessage) pc.peer.next(MessageType.TRANSFER_DATA, 5000)).getSize());

            server.handleMessage(pc.app, "{\"cmd\":\"delete\",\"id\":3,\"type\":\"photo\",\"path\":[\"" + photo.getPath() + "\"]}");
            JSONObject deleted = text(pc);
            assertEquals("delete", deleted.getString("ret"));
            assertEquals(3, deleted.getInt("id"));
            assertEquals(0, deleted.get("code"));
            assertTrue(deleted.getJSONArray("result").getJSONObject(0).getBoolean("isDeleted"));
            // A delete removes both the file on disk and its media store row, so the fake's list
            // ends up empty.
            assertFalse(photo.exists());
            assertTrue(FakeMediaStore.PHOTOS.isEmpty());

            assertTrue(server.handleMessage(pc.app, "{\"cmd\":\"disconnect\"}"));
        }
    }

    @Test
    public void fileListAfterACancelWhileIdleIsSent() throws Exception {
        try (AppConnection pc = new AppConnection()) {
            WifiSyncServer server = WifiSyncServer.getInstance();
            server.handleMessage(pc.app, "{\"cmd\":\"cancel_all\"}");
            server.handleMessage(pc.app, "{\"cmd\":\"file_list\",\"type\":\"photo\",\"path\":[\"" + photo.getPath() + "\"]}");
            TransferRequestMessage req = (TransferRequestMessage) pc.peer.next(MessageType.TRANSFER_REQ, 5000);
            assertNotNull("nothing was sent after the cancel", req);
            assertEquals("p1.jpg", req.getName());
        }
    }

    @Test
    public void refusesBadMessagesAndOldPcs() throws Exception {
        try (AppConnection pc = new AppConnection()) {
            WifiSyncServer server = WifiSyncServer.getInstance();
            try {
                // Text that is not JSON is refused, and the exception's string form is the generic
                // connect error text.
                server.handleMessage(pc.app, "cmd=info");
                fail("a message that is no JSON was accepted");
            } catch (WifiSyncException e) {
                assertEquals(pc.app.getString(R.string.error_connect), e.toString());
            }

            try {
                // Version 2.0 is below 3.0, so the PC is refused with the incompatibility text
                // plus an install suggestion on a new line, and a disconnect command is sent to
                // it.
                server.handleMessage(pc.app, "{\"cmd\":\"info\",\"version\":\"2.0\"}");
                fail("a PC below version 3.0 was accepted");
            } catch (WifiSyncException e) {
                assertEquals(pc.app.getString(R.string.version_not_compatible) + "\n"
                        + pc.app.getString(R.string.install_proposal), e.toString());
            }
            assertEquals("disconnect", text(pc).getString("cmd"));
            // Waits up to 100 × 20 ms = 2 s for the client to drop the connection.
            for (int i = 0; i < 100 && pc.client.IsConnected(); i++) {
                Thread.sleep(20);
            }
            assertFalse(pc.client.IsConnected());
        }
    }

    @Test
    public void fileFromPcIsStoredAndConfirmed() throws Exception {
        try (AppConnection pc = new AppConnection()) {
            // The id of the server AppConnection found; transfers from the PC are tied to it.
            int id = pc.server.getId();
            // As the main screen hands on a transfer request and its data from the PC.
            WifiSyncServer files = WifiSyncServer.getInstance();
            // Transfer 7 announces four bytes for a.jpg described as JPEG; the data call uses the
            // same id with offset 0 and length 4.
            files.handleTransferRequest(pc.app, id, 7, "a.jpg", "{\"name\":\"a.jpg\",\"mime_type\":\"image/jpeg\"}", 4);
            files.handleTransferData(pc.app, id, 7, 0, 4, "abcd".getBytes());

            // A JPEG is stored in the storage subfolder of the pictures folder under its own name.
            File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "WiFi+Transfer File Storage/a.jpg");
            assertEquals("abcd", new String(Files.readAllBytes(stored.toPath())));
            // The PC is told the transfer succeeded, with its id and the stored path.
            JSONObject answer = new JSONObject(((TextMessage) pc.peer.next(MessageType.TEXT, 5000)).getText());
            assertEquals("transfer_data", answer.getString("ret"));
            assertEquals(7, answer.getInt("tid"));
            assertEquals("success", answer.getString("result"));
            assertEquals(stored.getPath(), answer.getString("target_path"));

            try {
                // A path of "../.." would climb out of the media folder, so the request is
                // refused; getMessage holds the internal reason and toString the user's text.
                files.handleTransferRequest(pc.app, id, 8, "x", "{\"name\":\"x.jpg\",\"path\":\"../..\",\"mime_type\":\"image/jpeg\"}", 1);
                fail("a target outside the media folder was accepted");
            } catch (WifiSyncException e) {
                assertEquals("invalid target path", e.getMessage());
                // What the user is shown for it.
                assertEquals(pc.app.getString(R.string.failed_access_files), e.toString());
            }
            try {
                // A description that is not JSON is refused with the transfer-failed text.
                files.handleTransferRequest(pc.app, id, 9, "y", "not json", 1);
                fail("an unreadable file description was accepted");
            } catch (WifiSyncException e) {
                assertEquals(pc.app.getString(R.string.failed_transfer_files), e.toString());
            }
        }
    }

    /**
     * Waits up to five seconds for the peer's next text message and parses it as JSON.
     */
    private static JSONObject text(AppConnection pc) throws Exception {
        return new JSONObject(((TextMessage) pc.peer.next(MessageType.TEXT, 5000)).getText());
    }
}
