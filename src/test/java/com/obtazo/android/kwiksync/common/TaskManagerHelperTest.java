/*
 * Posts scan, hash and consolidate tasks to the app's task handler, the way a PC sends them to
 * /task, and reads their results once they end. run posts the JSON, takes the returned ID, polls
 * GET /task/{id} until the status is done, and then fetches /task/{id}/result; an error status
 * fails at once, and 500 polls without an end fail as well. The tests check how scanned files are
 * typed by extension, the MD5 that a hash task gives, the overview page and list that a
 * consolidate task writes to the sorted view folder, and the false result of a page copy whose
 * target folder is missing.
 */
package com.obtazo.android.kwiksync.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.nativeLayer.CJsonHelper;
import com.obtazo.android.kwiksync.nativeLayer.CTaskHandler;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;
import com.obtazo.android.kwiksync.nativeLayer.model.CResult;
import com.obtazo.android.kwiksync.nativeLayer.model.HttpResult;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The /task requests of a PC as the app's task handler and its callbacks serve them. */
@RunWith(com.obtazo.AppTestRunner.class)
public class TaskManagerHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CResult run(String task) throws Exception {
        CTaskHandler handler = TaskManagerHelper.getInst().getTaskHandler();
        HttpResult posted = handler.handleTask(CEnumObject.HttpMethod.POST, "/task", task);
        // A task that is accepted answers 200 with its ID in the JSON body.
        assertEquals(200, posted.HttpStatusCode);
        String id = new JSONObject(posted.ResponseBody).getString("ID");
        // 500 polls of 10 ms give each task about 5 seconds.
        for (int i = 0; i < 500; i++) {
            int status = new JSONObject(handler.handleTask(CEnumObject.HttpMethod.GET, "/task/" + id, "").ResponseBody).getInt("TaskStatus");
            if (status == CEnumObject.TaskStatus.done.getValue()) {
                // The result is fetched only once the status is done, so it holds the finished
                // list.
                return CJsonHelper.parseResultJson(handler.handleTask(CEnumObject.HttpMethod.GET, "/task/" + id + "/result", "").ResponseBody);
            }
            // An error status fails at once instead of waiting out the loop.
            assertTrue("task failed", status != CEnumObject.TaskStatus.error.getValue());
            Thread.sleep(10);
        }
        throw new AssertionError("task did not end");
    }

    @Test
    public void scanSortsFilesByTheNativeMediaExtensionsAndHashTakesTheirMd5() throws Exception {
        File dir = tmp.newFolder("DCIM");
        new File(dir, "sub").mkdir();
        // The upper-case extension is still typed as Image, so the extension match ignores case.
        Files.write(new File(dir, "a.JPG").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // b.mp4 sits in a subfolder, and finding it shows that the scan descends into folders.
        Files.write(new File(dir, "sub/b.mp4").toPath(), new byte[5]);
        Files.write(new File(dir, "c.pdf").toPath(), new byte[1]);
        // A name without an extension is typed Other.
        Files.write(new File(dir, "README").toPath(), new byte[2]);

        CResult scan = run("{\"Type\":0,\"Paths\":[\"" + dir.getPath() + "\"]}");
        Map<String, Integer> types = new HashMap<>();
        for (CFileItem item : scan.Files) types.put(new File(item.Path).getName(), item.Type);
        // Files are keyed by name, so four entries means every file was found, including the one
        // in the subfolder.
        assertEquals(4, types.size());
        assertEquals(CEnumObject.MediaType.Image.getValue(), (int) types.get("a.JPG"));
        assertEquals(CEnumObject.MediaType.Video.getValue(), (int) types.get("b.mp4"));
        assertEquals(CEnumObject.MediaType.Document.getValue(), (int) types.get("c.pdf"));
        assertEquals(CEnumObject.MediaType.Other.getValue(), (int) types.get("README"));

        // Type 1 hashes the listed path; a.JPG holds the three bytes "abc".
        CResult hash = run("{\"Type\":1,\"Paths\":[\"" + new File(dir, "a.JPG").getPath() + "\"]}");
        // The file's ID carries the MD5 digest as lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hash.Files.get(0).ID);
    }

    @Test
    public void consolidateWritesTheOverviewIntoTheSortedViewFolder() throws Exception {
        // The file path "/x/a.jpg" is listed for the target disk "/d", and the written list gives
        // it as "/d/a.jpg".
        CResult result = run("{\"Type\":3,\"Targets\":[{\"Device\":{\"ID\":\"me\"},\"Disk\":{\"Path\":\"/d\"}}],"
                + "\"Files\":[{\"Path\":\"/x/a.jpg\",\"Size\":3}]}");
        // The page and the list are written into the folder that FileUtility names for the
        // application.
        File folder = FileUtility.getSortedViewFolder(WifiSyncApplication.getInstance());
        File page = new File(folder, "overview.html");
        File list = new File(folder, "overview.json");
        // The task's result lists the page among its Paths.
        assertTrue(result.Paths.contains(page.getPath()));
        // The page refers to overview.json, so the two files are read together.
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("overview.json"));
        assertEquals("/d/a.jpg", new JSONObject(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("Files").getJSONObject(0).getString("Path"));
    }

    @Test
    public void anOverviewThatCannotBeWrittenIsNoSuccess() {
        // The parent folder "gone" does not exist, so the page cannot be written there.
        String target = new File(tmp.getRoot(), "gone/overview.html").getPath();
        // The failed copy returns false instead of throwing.
        assertFalse(FileUtility.copyFileFromAssets(WifiSyncApplication.getInstance(), "overview.html", target));
    }
}
