/*
 * Drives the native task engine through CTaskHandler and CTaskExecutor, with a Java Host as the
 * engine's callback listener. Host scans folders for real by adding each entry to the executor
 * through CTaskExecutor.addFileItem, records copy, link, upload and write calls as strings, and
 * keeps the IDs of tasks reported done. setUp loads the library and creates a fresh handler for
 * every test. Tests post JSON to /task and poll GET /task/{id} until the task ends, check how bad
 * requests are refused, and run a consolidate task straight through an executor to compare the
 * exact sequence of callbacks it makes.
 */
package com.obtazo.android.kwiksync.nativeLayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtazo.android.kwiksync.nativeLayer.Interface.ITaskExecutorCallbackListener;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;
import com.obtazo.android.kwiksync.nativeLayer.model.CResult;
import com.obtazo.android.kwiksync.nativeLayer.model.CStatus;
import com.obtazo.android.kwiksync.nativeLayer.model.CTarget;
import com.obtazo.android.kwiksync.nativeLayer.model.CTask;
import com.obtazo.android.kwiksync.nativeLayer.model.HttpResult;
import com.obtazo.android.kwiksync.nativeLayer.model.StatusExtension;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The native task engine behind /task, driving a host's callbacks. */
@RunWith(com.obtazo.AppTestRunner.class)
public class TaskEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A host that scans folders for real and records every other call. */
    static class Host implements ITaskExecutorCallbackListener {
        /**
         * Calls are kept in the order the engine makes them; the list may be written from engine
         * callbacks while the test thread reads it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<String> finished = new CopyOnWriteArrayList<>();

        @Override public void onStatusCallback(CStatus status, StatusExtension ext) {
            // Only done statuses are kept, as task IDs, so each finished task should appear
            // exactly once.
            if (status.TaskStatus_2 == CEnumObject.TaskStatus.done) finished.add(ext.getTaskID());
        }
        @Override public void onLogCallback(String log) { }
        /**
         * executor is the native handle of the running executor, and each found entry is added to
         * it.
         */
        @Override public int onScanCallback(String path, long executor) {
            File[] files = new File(path).listFiles();
            // listFiles returns null for a missing path or one that is not a folder, and 1 reports
            // that failure to the engine.
            if (files == null) return 1;
            for (File f : files)
                CTaskExecutor.addFileItem(executor, CFileItem.createFileItem("", f.getPath(), f.lastModified(), f.length(), CEnumObject.MediaType.Other));
            return 0;
        }
        @Override public int onCopyCallback(String src, String tar, long size) { calls.add("copy " + src + " " + tar); return 0; }
        @Override public int onLinkCallback(String src, String tar, long size) { calls.add("link " + src + " " + tar); return 0; }
        /**
         * The hash answer is "h" plus the type, so the result shows which hash type was asked for.
         */
        @Override public HttpResult onHashCallback(String path, int type) { return new HttpResult(200, "h" + type); }
        @Override public HttpResult onDownloadCallback(String url, String m, String b, long off, long size) { return new HttpResult(); }
        @Override public HttpResult onUploadCallback(String url, String header, String path, long off, long size) {
            calls.add("upload " + url + " " + off + "+" + size);
            return new HttpResult(200, "");
        }
        @Override public HttpResult onWriteCallback(String url, String body) {
            calls.add("write " + url);
            // The answer body is "/written" plus the URL, so the path the engine keeps can be
            // traced back to the call.
            return new HttpResult(200, "/written" + url);
        }
        @Override public HttpResult onHttpCallback(String url, int method, String header, String body) { return new HttpResult(); }
    }

    private Host host;
    private CTaskHandler handler;

    @Before
    public void setUp() {
        CGlobalService.init();
        host = new Host();
        // The handler gets a COT type, the local device ID "dev1" and the host as its listener.
        handler = new CTaskHandler(CEnumObject.COTType.Andriod_DriveSpan, "dev1", host);
        assertTrue(handler.init());
    }

    private JSONObject waitFor(String id) throws Exception {
        for (int i = 0; i < 500; i++) {
            JSONObject status = new JSONObject(handler.handleTask(CEnumObject.HttpMethod.GET, "/task/" + id, "").ResponseBody);
            int ts = status.getInt("TaskStatus");
            // 20 is the done status asserted below; polling also stops at 21 and 30, so a task
            // that ends with one of those returns at once instead of running out the 5-second
            // limit.
            if (ts == 20 || ts == 21 || ts == 30) return status;
            Thread.sleep(10);
        }
        throw new AssertionError("task did not end");
    }

    @Test
    public void scanTaskPostedToTaskCollectsTheFilesTheHostAdds() throws Exception {
        File dir = tmp.newFolder("DCIM");
        Files.write(new File(dir, "a.jpg").toPath(), new byte[3]);
        // The folder holds two files, of 3 and 4 bytes.
        Files.write(new File(dir, "b.jpg").toPath(), new byte[4]);
        HttpResult posted = handler.handleTask(CEnumObject.HttpMethod.POST, "/task",
                "{\"Type\":0,\"Paths\":[\"" + dir.getPath() + "\"]}");
        assertEquals(200, posted.HttpStatusCode);
        String id = new JSONObject(posted.ResponseBody).getString("ID");

        JSONObject status = waitFor(id);
        assertEquals(20, status.getInt("TaskStatus"));
        assertEquals(1.0, status.getDouble("Progress"), 0);
        // Files is the count of entries the host added during the scan, here 2.
        assertEquals(2, status.getInt("Files"));
        // Exactly one done report arrived, and it carries this task's ID.
        assertEquals(Arrays.asList(id), host.finished);
        // Once its task has ended, the handler reports that it is no longer running.
        assertFalse(handler.isRunning());

        CResult page = CJsonHelper.parseResultJson(
                handler.handleTask(CEnumObject.HttpMethod.GET, "/task/" + id + "/result?index=1&count=5", "").ResponseBody);
        assertEquals(1, page.Files.size());
        // Paths gives back the folder that was posted.
        assertEquals(Arrays.asList(dir.getPath()), page.Paths);

        // DELETE removes the task, so the following GET for the same ID is 404.
        assertEquals(200, handler.handleTask(CEnumObject.HttpMethod.DELETE, "/task/" + id, "").HttpStatusCode);
        assertEquals(404, handler.handleTask(CEnumObject.HttpMethod.GET, "/task/" + id, "").HttpStatusCode);
    }

    @Test
    public void badRequestsAreRefused() {
        // Truncated JSON and an unknown Type 9 are both refused with 400.
        assertEquals(400, handler.handleTask(CEnumObject.HttpMethod.POST, "/task", "{\"Type\":").HttpStatusCode);
        assertEquals(400, handler.handleTask(CEnumObject.HttpMethod.POST, "/task", "{\"Type\":9}").HttpStatusCode);
        assertEquals(404, handler.handleTask(CEnumObject.HttpMethod.GET, "/task/none", "").HttpStatusCode);
        // Only /task and /task/{id} are routes, so /tasks is 404, and PUT on /task is 405.
        assertEquals(404, handler.handleTask(CEnumObject.HttpMethod.GET, "/tasks", "").HttpStatusCode);
        assertEquals(405, handler.handleTask(CEnumObject.HttpMethod.PUT, "/task", "").HttpStatusCode);
        // uninit releases the handler's native state at the end of the test.
        handler.uninit();
    }

    @Test
    public void consolidateCopiesLocallyUploadsInBlocksToARemoteDeviceAndWritesTheOverview() throws Exception {
        // 2,500,000 bytes make two full blocks of 1048576 bytes plus 2500000 - 2097152 = 402848
        // bytes.
        CFileItem big = CFileItem.createFileItem("", "/src/big.mp4", 0, 2_500_000L, CEnumObject.MediaType.Video);
        // The local device has an empty Url, and the PC has one, which decides between a copy and
        // an upload.
        CFileItem here = CFileItem.createDeviceFileItem("me", "Phone", "", CEnumObject.DeviceType.Android, "", 1, true);
        // Port 1 is never contacted, because the host's upload callback only records the URL.
        CFileItem pc = CFileItem.createDeviceFileItem("pc", "PC", "http://127.0.0.1:1", CEnumObject.DeviceType.PC, "", 1, true);
        CFileItem disk = CFileItem.createDiskFileItem("D", "/d", CEnumObject.DiskType.Internal, 0, 0, true);
        CTask task = new CTask("c1", CEnumObject.TaskType.Consolidate.getValue(),
                new ArrayList<>(Arrays.asList(new CTarget(here, disk), new CTarget(pc, disk))),
                new ArrayList<>(Arrays.asList(big)), null);
        // The executor runs the task directly, without a handler or /task.
        CTaskExecutor executor = new CTaskExecutor(CEnumObject.COTType.Andriod_DriveSpan, "dev1", host);
        assertTrue(executor.init(task));
        // The executor runs in the background, so its status is polled for done for up to about 5
        // seconds.
        assertTrue(executor.startExecutor());
        for (int i = 0; i < 500 && executor.getExecutorStatus().TaskStatus_2 != CEnumObject.TaskStatus.done; i++) Thread.sleep(10);

        // The expected order: the local copy, then three uploads whose path query is URL-encoded
        // ("/" as %2F) with the offsets 0, 1048576 and 2097152, then the overview page and list
        // written into the overview temp folder.
        assertEquals(Arrays.asList(
                "copy /src/big.mp4 /d/big.mp4",
                "upload http://127.0.0.1:1/upload?path=%2Fd%2Fbig.mp4&offset=0 0+1048576",
                "upload http://127.0.0.1:1/upload?path=%2Fd%2Fbig.mp4&offset=1048576 1048576+1048576",
                "upload http://127.0.0.1:1/upload?path=%2Fd%2Fbig.mp4&offset=2097152 2097152+402848",
                "write " + CUtility.getOverviewTemp() + "/" + CUtility.getOverviewPage(),
                "write " + CUtility.getOverviewTemp() + "/overview.json"), host.calls);
        // Index 0 with count -1 asks for the whole result, and the first of its two files has the
        // target path.
        CResult result = executor.getExecutorResult(0, -1);
        assertEquals(2, result.Files.size());
        assertEquals("/d/big.mp4", result.Files.get(0).Path);
        // an IdentityHashMap: look the key up by its text
        String size = null;
        for (java.util.Map.Entry<String, String> e : CTaskExecutor.getSummary(executor.getNativeHandle()).entrySet())
            if (e.getKey().equals("Size")) size = e.getValue();
        // 5000000 matches the file's 2,500,000 bytes counted once for each of the two targets.
        assertEquals("5000000", size);
        // uninit frees the executor's native handle after the summary has been read.
        executor.uninit();
    }
}
