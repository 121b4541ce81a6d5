/*
 * Drives FileService through Rpc's get and post calls against a temporary folder named box. The
 * folder holds an 11-byte text file, a subfolder and a hidden file. The tests check each reply's
 * status, text and content type, and also the changes left on disk. setUp builds a new service and
 * folder for every test, so the tests do not depend on one another.
 */
package com.obtazo.android.neroconnect.services.fileservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.StatFs;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.backgroundservice.AbstractBackgroundService;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
public class FileServiceTest {
    /**
     * Empty subclass that Robolectric builds as the service handed to both FileService and Rpc.
     */
    public static class TestBg extends AbstractBackgroundService {}

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Rpc rpc;
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestBg bg = Robolectric.buildService(TestBg.class).create().get();
        rpc = new Rpc(bg, new FileService(bg));
        dir = tmp.newFolder("box");
        // "hello world" is 11 bytes, the length getFileInfo must report. Bytes 6 to 10 spell
        // "world".
        Files.write(new File(dir, "a.txt").toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
        new File(dir, "sub").mkdir();
        // Its name starts with a dot, so listFiles must leave it out of the listing.
        new File(dir, ".hidden").createNewFile();
    }

    @Test
    public void listsFolderWithoutHiddenFiles() throws Exception {
        Rpc.Reply reply = rpc.get("/FileService/listFiles?path=" + dir);
        assertEquals(200, reply.status);
        assertTrue(reply.text(), reply.text().contains("a.txt"));
        assertTrue(reply.text().contains("sub"));
        assertFalse(reply.text().contains(".hidden"));

        // browseByPath is expected to name both the file and the folder itself.
        String browsed = rpc.get("/FileService/browseByPath?path=" + dir).text();
        assertTrue(browsed, browsed.contains("a.txt") && browsed.contains("box"));
    }

    @Test
    public void fileInfoHasLengthAndType() throws Exception {
        String info = rpc.get("/FileService/getFileInfo?path=" + dir + "/a.txt").text();
        assertTrue(info, info.contains("<name>a.txt</name>"));
        assertTrue(info, info.contains("<length>11</length>") && info.contains("<isFile>true</isFile>"));
    }

    @Test
    public void downloadsARangeWithItsContentType() throws Exception {
        // On "hello world", offset 6 with limit 5 selects bytes 6 to 10, which is "world". The
        // .txt name must give text/plain.
        Rpc.Reply reply = rpc.get("/FileService/read?path=" + dir + "/a.txt&offset=6&limit=5");
        assertEquals(200, reply.status);
        assertEquals("world", reply.text());
        assertEquals("text/plain", reply.contentType);

        // An extension with no known type must fall back to application/octet-stream.
        Files.write(new File(dir, "data.qqz").toPath(), new byte[] {1, 2});
        assertEquals("application/octet-stream", rpc.get("/FileService/read?path=" + dir + "/data.qqz").contentType);
    }

    @Test
    public void uploadsRenamesAndDeletes() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        assertEquals(200, rpc.post("/FileService/upload?path=" + dir + "/up.bin", data, "application/octet-stream").status);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "up.bin").toPath()));

        // dest is a full path, so rename also moves the file into sub. Afterwards the old path
        // must be gone and the new one must exist.
        assertEquals(200, rpc.get("/FileService/rename?path=" + dir + "/up.bin&dest=" + dir + "/sub/moved.bin").status);
        assertFalse(new File(dir, "up.bin").exists());
        assertTrue(new File(dir, "sub/moved.bin").exists());

        assertEquals(200, rpc.get("/FileService/delete?path=" + dir + "/sub/moved.bin").status);
        assertFalse(new File(dir, "sub/moved.bin").exists());
    }

    @Test
    public void reportsFreeSpace() throws Exception {
        // Robolectric reports 100 blocks in total for dir, 40 of them free and 30 available. The
        // reply must carry availableBlocks with the 30.
        ShadowStatFs.registerStats(dir, 100, 40, 30);
        String stats = rpc.get("/FileService/getFSStats?path=" + dir).text();
        assertTrue(stats, stats.contains("availableBlocks") && stats.contains("30"));
    }
}
