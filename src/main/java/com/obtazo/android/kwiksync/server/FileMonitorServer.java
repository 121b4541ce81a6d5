/*
 * Turns file-system events on media files into "file_changed" messages for the connected client.
 * onFileChanged filters each event to image, video or audio files outside DCIM/.thumbnails, then
 * starts a FileHandleTask on a cached thread pool and records it in a list guarded by mLock. A
 * create task waits until a later CLOSE_WRITE finds it in that list and marks it changed. The task
 * then looks up the file's metadata, builds the JSON message and sends it. Every task removes
 * itself from the list through cleanState when it ends.
 */
package com.obtazo.android.kwiksync.server;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.Log;

import com.obtazo.airborne.client.ABClientException;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.entity.FileInfo;
import com.obtazo.android.kwiksync.entity.MimeType;
import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;
import com.obtazo.android.kwiksync.utils.MimeTypeUtil;
import com.obtazo.android.kwiksync.utils.PathUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileMonitorServer {

    final static String LOG_TAG = FileMonitorServer.class.getSimpleName();

    private Context mCtx;
    /**
     * Guards mFileHandleTaskList, which the event thread and every task's background thread both
     * touch.
     */
    private Object mLock = new Object();

    /**
     * Wait interval in milliseconds, used both for waiting on a change and for retrying the media
     * lookup.
     */
    private static final int TIME_PERIOD = 3000;
    private List<FileHandleTask> mFileHandleTaskList = new LinkedList<FileHandleTask>();
    /**
     * A cached pool lets tasks run at the same time, so a task waiting for CLOSE_WRITE does not
     * hold up tasks for other paths.
     */
    private ExecutorService mExec;

    public FileMonitorServer(Context ctx) {
        this.mCtx = ctx;
        mExec = Executors.newCachedThreadPool();
    }

    /**
     * The event bits are checked in a fixed order, and each branch returns early when the path is
     * filtered out. This return leaves the whole method, so any later bits in the same mask are
     * then not handled.
     */
    public void onFileChanged(int event, String path) {
        if (path == null) return;
        Log.d(LOG_TAG, String.format("path = %s, event = %d", path, event));
        try {
            // create
            if ((event & FileObserver.CREATE) != 0) {
                if (!isMediaType(path)) return;
                if(isThumbnail(path)) return;

                synchronized (mLock) {
                    FileHandleTask  fileTask = new FileHandleTask(path, FileState.create);
                    mFileHandleTaskList.add(fileTask);
                    // The task is added to the list before it starts, so a CLOSE_WRITE for the
                    // same path can find it even if the task has not yet begun waiting.
                    fileTask.executeOnExecutor(mExec, new Bundle[]{new Bundle()});
                }
            }

            // modified
            if ((event & FileObserver.CLOSE_WRITE) != 0) {
                if (!isMediaType(path)) return;

                if (isThumbnail(path)) return;

                synchronized (mLock)
                {
                    // A create or modify task already running for this path is only marked
                    // changed, and no second message is queued. For example, CREATE then
                    // CLOSE_WRITE on "a.jpg" produces a single "add" message.
                    for (FileHandleTask task : mFileHandleTaskList) {
                        if (path.equals(task.path))
                        {
                            task.setState(true);
                            return;
                        }
                    }

                    // if the FileTask is not running, so we should create a new one.
                    FileHandleTask fileTask = new FileHandleTask(path, FileState.modified);
                    mFileHandleTaskList.add(fileTask);
                    fileTask.executeOnExecutor(mExec, new Bundle[]{new Bundle()});
                }
            }

            // delete
            if ((event & FileObserver.DELETE) != 0) {
                if (!isMediaType(path)) return;

                if (isThumbnail(path)) return;

                // DELETE can be reported while the path still exists. The existence check keeps
                // such a file from being announced as deleted.
                if (isExist(path)) {
                    Log.d(LOG_TAG, "the file is not deleted! we will not send delete message!");
                    return;
                }
                synchronized (mLock)
                {
                    FileHandleTask fileTask = new FileHandleTask(path, FileState.delete);
                    mFileHandleTaskList.add(fileTask);
                    fileTask.executeOnExecutor(mExec, new Bundle[]{new Bundle()});
                }
            }

            // delete_self
            if ((event & FileObserver.DELETE_SELF) != 0) {
                if (!isMediaType(path)) return;

                if (isThumbnail(path)) return;

                synchronized (mLock)
                {
                    FileHandleTask   fileTask = new FileHandleTask(path, FileState.delete);
                    mFileHandleTaskList.add(fileTask);
                    fileTask.executeOnExecutor(mExec, new Bundle[]{new Bundle()});
                }
            }

            // moved_from
            if ((event & FileObserver.MOVED_FROM) != 0) {
                if (!isMediaType(path)) return;

                if (isThumbnail(path)) return;

                synchronized (mLock)
                {
                    FileHandleTask fileTask = new FileHandleTask(path, FileState.delete);
                    mFileHandleTaskList.add(fileTask);
                    fileTask.executeOnExecutor(mExec, new Bundle[]{new Bundle()});
                }
            }

            // moved_to
            if ((event & FileObserver.MOVED_TO) != 0) {
                if (!isMediaType(path)) return;

                if (isThumbnail(path)) return;

                synchronized (mLock)
                {
                    FileHandleTask fileTask = new FileHandleTask(path, FileState.create);
                    // The moved-in file is already complete and no CLOSE_WRITE is expected, so the
                    // task is marked changed at once and sends without waiting.
                    fileTask.setState(true);
                    mFileHandleTaskList.add(fileTask);
                    fileTask.executeOnExecutor(mExec, new Bundle[]{new Bundle()});
                }
            }

            // move_self
            if ((event & FileObserver.MOVE_SELF) != 0) {
                if (!isMediaType(path)) return;

                if (isThumbnail(path)) return;

                synchronized (mLock)
                {
                    FileHandleTask fileTask = new FileHandleTask(path, FileState.create);
                    // No CLOSE_WRITE follows a move, so the task is marked changed at once.
                    fileTask.setState(true);
                    mFileHandleTaskList.add(fileTask);
                    fileTask.executeOnExecutor(mExec, new Bundle[]{new Bundle()});
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isExist(String path) {
        return PathUtil.isFileExist(path);
    }

    /**
     * Accepts only paths whose MIME top-level type is image, video or audio. Unknown types give a
     * null big type and are rejected.
     */
    private boolean isMediaType(String path) {
        String mimeType = MimeTypeUtil.getMimeType(path);
        String bigType = MimeTypeUtil.getBigType(mimeType);
        if (bigType == null) return false;
        if (bigType.equals("image")) {
            return true;
        } else if (bigType.equals("video")) {
            return true;
        } else if (bigType.equals("audio")) {
            return true;
        }
        return false;
    }

    /**
     * Image files under DCIM/.thumbnails are treated as thumbnails, and their events are ignored.
     */
    private boolean isThumbnail(String path) {
        String mimeType = MimeTypeUtil.getMimeType(path);
        String bigType = MimeTypeUtil.getBigType(mimeType);
        if (bigType == null) return false;
        return bigType.equals("image") && path.contains("DCIM/.thumbnails");
    }

    enum FileState {
        create, delete, modified
    }

    /**
     * One task per event. isCreate selects the longer metadata polling, and isChange tells
     * doInBackground it may send. Both are set from the FileState in the constructor: only create
     * starts out unchanged.
     */
    class FileHandleTask extends AsyncTask<Bundle, Void, Void> {
        private String path;
        private FileState state;
        private boolean isCreate = false;
        private boolean isChange = false;

        public FileHandleTask(String path, FileState state) {
            this.path = path;
            this.state = state;

            if (state == FileState.create) {
                isCreate = true;
                isChange = false;
            } else {
                isCreate = false;
                isChange = true;
            }
        }

        /**
         * Sets isChange and wakes any thread waiting on this task's monitor, which covers both the
         * wait in doInBackground and the wait in the metadata polling loop.
         */
        public synchronized void setState(boolean state) {
            isChange = true;
            notifyAll();
        }

        @Override
        protected Void doInBackground(Bundle... params) {
            boolean ret;
            // Up to three send attempts. The counter only drops when sendMsg returns false, not
            // while waiting for a change.
            int count = 3;
            while (count > 0) {
                synchronized (this) {
                    // While unchanged, the task waits up to TIME_PERIOD and then loops without
                    // using up an attempt. A create task that never sees CLOSE_WRITE keeps waiting
                    // in this loop.
                    if (!isChange) {
                        try {
                            Log.d(LOG_TAG, "sleeping ......");
                            wait(TIME_PERIOD);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }

                try {
                    ret = sendMsg();
                } catch (WifiSyncException e) {
                    if (e.getErrorCode() == WifiSyncServerResultCode.ERROR_FILE_TYPE_INVALID.ordinal())
                        Log.d(LOG_TAG, "Changed file is not a media type.");
                    else Log.d(LOG_TAG, e.toString());
                    // Any WifiSync or client error ends the task at once, with no further
                    // attempts.
                    cleanState(this);
                    return null;
                } catch (ABClientException e) {
                    Log.d(LOG_TAG, e.toString());
                    cleanState(this);
                    return null;
                }

                // A false result means no metadata was found, so another attempt is made. For
                // example, after three consecutive failures the loop ends.
                if (!ret) {
                    count--;
                    continue;
                }
                break;
            }

            cleanState(this);
            return null;
        }

        /**
         * Returns false only when no FileInfo could be built. Once a message is built it returns
         * true, whether or not a connected server was there to receive it.
         */
        public boolean sendMsg() throws WifiSyncException, ABClientException {
            FileInfo fileInfo = null;
            if (state == FileState.delete) {
                fileInfo = getDeleteFileInfoByPath();
            } else {
                fileInfo = getFileInfoByPath();
            }

            if (fileInfo == null) return false;

            JSONObject json = new JSONObject();
            try {
                json.put("ret", "file_changed");
                json.put("code", 1);
                // Only the array matching the task's state holds the file entry. The other two
                // arrays are present but empty, so the message always has add, modified and delete
                // keys.
                switch (state) {
                    case create: {
                        JSONArray array = new JSONArray().put(FileInfo.Parse(fileInfo));
                        json.put("add", array);
                        json.put("modified", new JSONArray());
                        json.put("delete", new JSONArray());
                        break;
                    }
                    case modified: {
                        JSONArray array = new JSONArray().put(FileInfo.Parse(fileInfo));
                        json.put("modified", array);
                        json.put("add", new JSONArray());
                        json.put("delete", new JSONArray());
                        break;
                    }
                    case delete: {
                        JSONArray array = new JSONArray().put(FileInfo.Parse(fileInfo));
                        json.put("delete", array);
                        json.put("add", new JSONArray());
                        json.put("modified", new JSONArray());
                        break;
                    }
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG, "exception when parse json data => " + e.toString());
            } catch (WifiSyncException e) {
                if (e.getErrorCode() == WifiSyncServerResultCode.ERROR_JSON_DATA_PARSE.ordinal())
                    Log.d(LOG_TAG, "exception when parse json data => " + e.toString());
                else Log.d(LOG_TAG, e.toString());
            }

            Log.d(LOG_TAG, json.toString());
            // The header carries the byte length of the JSON body, computed from the same
            // toString().getBytes() that StartTransfer sends.
            JSONObject     header = MimeType.Parse(MimeType.file_changed, null, json.toString().getBytes().length, null);

            WifiSyncApplication app = WifiSyncApplication.getInstance();
            // The message is sent only when a server exists and reports itself connected.
            // Otherwise it is dropped.
            if  (app.server != null && app.server.getABServerInfo().isConnected()) {
                app.getClient().StartTransfer(json.toString().getBytes(), header.toString());
            }
            return true;
        }

        /**
         * A deleted file can no longer be looked up in the media store, so its entry is built only
         * from the path, its name and its MIME type.
         */
        private FileInfo getDeleteFileInfoByPath() throws WifiSyncException {
            String mimeType = MimeTypeUtil.getMimeType(path);
            String bigType = MimeTypeUtil.getBigType(mimeType);
            if (bigType == null) {
                throw new WifiSyncException(WifiSyncServerResultCode.ERROR_FILE_TYPE_INVALID);
            }
            FileInfo info = new FileInfo();
            info.setFileName(PathUtil.getName(path));
            info.setFilePath(path);
            info.setMimeType(mimeType);
            return info;
        }

        /**
         * Picks the media server matching the file's top-level type and asks it for metadata. A
         * type other than image, video or audio leaves the result null.
         */
        private FileInfo getFileInfoByPath() throws WifiSyncException {
            FileInfo fileInfo = null;
            String mimeType = MimeTypeUtil.getMimeType(path);
            String bigType = MimeTypeUtil.getBigType(mimeType);
            if (bigType == null) {
                Log.d(LOG_TAG, String.format("mimeType = %s, bigType is null, path = %s", mimeType == null ? "null" : mimeType, path));
                throw new WifiSyncException(WifiSyncServerResultCode.ERROR_FILE_TYPE_INVALID);
            }
            if (bigType.equals("image")) {
                MediaServer ms = new PhotoServer();
                fileInfo = getFileInfoByPath(mCtx, ms, path);
            } else if (bigType.equals("video")) {
                MediaServer ms = new VideoServer();
                fileInfo = getFileInfoByPath(mCtx, ms, path);
            } else if (bigType.equals("audio")) {
                MediaServer ms = new AudioServer();
                fileInfo = getFileInfoByPath(mCtx, ms, path);
            }
            return fileInfo;
        }

        private FileInfo getFileInfoByPath(Context ctx, MediaServer ms, String path) {
            FileInfo info = null;
            // The media store may not have indexed a new file yet, so lookups are retried every
            // TIME_PERIOD. A create task gets 600 tries, roughly 30 minutes at 3000 ms each, and
            // other tasks get 5 tries, about 15 seconds.
            int count = isCreate ? 600 : 5;
            while (count > 0) {
                info = ms.getFileInfoByPath(mCtx, path);
                if (info == null) {
                    Log.d(LOG_TAG, String.format("path: %s, info is null", path));
                    // Waiting on the task's own monitor lets setState cut a wait short.
                    synchronized (this) {
                        try {
                            wait(TIME_PERIOD);
                        } catch (InterruptedException e) {
                        }
                    }
                    count--;
                    continue;
                }
                Log.d(LOG_TAG, String.format("path: %s, info.toString() = %s", path, info.toString()));
                break;
            }

            return info;
        }
    }

    /**
     * Called on every exit from doInBackground, so a finished task no longer absorbs CLOSE_WRITE
     * events for its path.
     */
    private void cleanState(FileHandleTask task) {
        synchronized (mLock)
        {
            int indexOf = mFileHandleTaskList.indexOf(task);
            if (indexOf != -1) mFileHandleTaskList.remove(indexOf);
            Log.d(LOG_TAG, "send message finished, remove FileHandleTask!");
        }
    }
}
