package com.obtazo.android.kwiksync.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.obtazo.AppTestRunner;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.android.kwiksync.R;
import com.obtazo.android.kwiksync.exception.WifiSyncException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

/**
 * A file pushed by the PC is stored in the public media folder of its type, and the PC is told
 * where; a target outside that folder and an unreadable description are refused, with the texts
 * the user sees for them.
 */
@RunWith(AppTestRunner.class)
public class FileServerTest {

    @Test
    public void fileFromPcIsStoredAndConfirmed() throws Exception {
        try (AppConnection pc = new AppConnection()) {
            int id = pc.server.getId();
            FileServer files = new FileServer();
            files.createFile(pc.app, id, 7, "a.jpg", "{\"name\":\"a.jpg\",\"mime_type\":\"image/jpeg\"}", 4);
            files.copyData2File(pc.app, id, 7, 0, 4, "abcd".getBytes());

            File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "WiFi+Transfer File Storage/a.jpg");
            assertEquals("abcd", new String(Files.readAllBytes(stored.toPath())));
            JSONObject answer = new JSONObject(((TextMessage) pc.peer.next(MessageType.TEXT, 5000)).getText());
            assertEquals("transfer_data", answer.getString("ret"));
            assertEquals(7, answer.getInt("tid"));
            assertEquals("success", answer.getString("result"));
            assertEquals(stored.getPath(), answer.getString("target_path"));

            try {
                files.createFile(pc.app, id, 8, "x", "{\"name\":\"x.jpg\",\"path\":\"../..\",\"mime_type\":\"image/jpeg\"}", 1);
                fail("a target outside the media folder was accepted");
            } catch (WifiSyncException e) {
                assertEquals("invalid target path", e.getMessage());
                // What the user is shown for it.
                assertEquals(pc.app.getString(R.string.failed_access_files), e.toString());
            }
            try {
                files.createFile(pc.app, id, 9, "y", "not json", 1);
                fail("an unreadable file description was accepted");
            } catch (WifiSyncException e) {
                assertEquals(pc.app.getString(R.string.failed_transfer_files), e.toString());
            }
        }
    }
}
