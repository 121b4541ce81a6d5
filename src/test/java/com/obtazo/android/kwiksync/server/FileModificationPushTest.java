/*
 * Writes a small photo in the public pictures folder, connects the app to a loopback PC peer,
 * starts FileModificationService, then deletes the photo and reads what the peer receives. The
 * push arrives as a transfer request, which the peer acknowledges, then as data chunks collected
 * until the announced size, parsed as one JSON change report.
 */
package com.obtazo.android.kwiksync.server;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.provider.MediaStore;

import com.obtazo.AppTestRunner;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.TransferAckMessage;
import com.obtazo.airborne.client.network.message.TransferDataMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;
import com.obtazo.android.kwiksync.service.FileModificationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Media-change push: with FileModificationService watching the media folders, a photo deleted on
 * the phone is reported to the connected PC (peer on 127.0.0.1) as a file_changed "delete".
 */
@RunWith(AppTestRunner.class)
public class FileModificationPushTest {

    @Test
    public void deletedPhotoIsReported() throws Exception {
        // Registers the fake provider and empties it, so the media store starts with no photos.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        FakeMediaStore.PHOTOS.clear();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File photo = new File(dir, "gone.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Four bytes are enough for the file to exist on disk before the service starts
            // watching.
            out.write(new byte[4]);
        }
        try (AppConnection pc = new AppConnection()) {
            ServiceController<FileModificationService> service =
                    Robolectric.buildService(FileModificationService.class).create().startCommand(0, 1);
            try {
                // The pause lets the service set up its watch before the delete happens.
                Thread.sleep(500);
                photo.delete();

                TransferRequestMessage req = (TransferRequestMessage) pc.peer.next(MessageType.TRANSFER_REQ, 15000);
                // The ack, keyed by the request's cookie, accepts the transfer before any data is
                // read.
                pc.peer.send(new TransferAckMessage(true, req.getCookie(), 0));
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Chunks are appended until their total reaches the size in the request, so a
                // report split over several data messages is joined back together.
                while (body.size() < req.getSize()) {
                    body.write(((TransferDataMessage) pc.peer.next(MessageType.TRANSFER_DATA, 5000)).getData());
                }
                JSONObject change = new JSONObject(body.toString("UTF-8"));
                assertEquals("file_changed", change.getString("ret"));
                JSONArray deleted = change.getJSONArray("delete");
                assertEquals(1, deleted.length());
                assertEquals(photo.getPath(), deleted.getJSONObject(0).getString("path"));
                assertEquals(0, change.getJSONArray("add").length());
            } finally {
                // Destroys the service even when an assertion fails, before AppConnection closes.
                service.destroy();
            }
        }
    }
}
