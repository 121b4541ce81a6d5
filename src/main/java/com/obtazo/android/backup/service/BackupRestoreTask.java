/*
 * Runs backup, restore and removal requests for backup files one at a time on its own looper
 * thread. Public calls such as backup, restore, removeBackup and cancel wrap a SetupData in a
 * message. The inner handler picks the handler list, records a triggered status and starts an
 * AsyncTaskBackup or AsyncTaskRestore. The running task reports back through
 * onBackupProgressStart, onProgressUpdate and dispatchBackupRestoreResult. Those replace the
 * shared status snapshot under the outer lock and turn it into OnStatusChanged callbacks. start
 * must run before any request, because the handler only exists after it.
 */
package com.obtazo.android.backup.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.backup.handler.HandlerList;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;
import com.obtazo.android.backup.task.AsyncTaskBackup;
import com.obtazo.android.backup.task.AsyncTaskBackupRestore;
import com.obtazo.android.backup.task.AsyncTaskRestore;
import com.obtazo.android.backup.task.BackupRestoreStatus;
import com.obtazo.android.backup.util.BackupFile;

import java.io.File;
import java.util.List;

public class BackupRestoreTask extends HandlerThread {

    private static final String LOG_TAG = BackupRestoreTask.class.getSimpleName();

    /**
     * The first two ids are requests handled on the looper; the ids from ten up are notifications
     * that handleMessage forwards to the matching OnStatusChanged callback.
     */
    public static final int MSG_ID_CANCEL = 0;
    public static final int MSG_ID_BACKUP_RESTORE = 1;
    public static final int MSG_ID_UPDATE_STATUS = 10;
    public static final int MSG_ID_UPDATE_START = 11;
    public static final int MSG_ID_UPDATE_SUCCEDED = 12;
    public static final int MSG_ID_UPDATE_FAILED = 13;
    /**
     * Carried in SetupData.mAction to say which request a MSG_ID_BACKUP_RESTORE message holds.
     */
    public static final int ACTION_ID_CANCEL = 0;
    public static final int ACTION_ID_BACKUP = 1;
    public static final int ACTION_ID_RESTORE = 2;
    public static final int ACTION_ID_REMOVE = 3;

    /**
     * Replaced with a new object on each change rather than edited in place, so getStatus can copy
     * a consistent snapshot under the outer lock.
     */
    private BackupRestoreTaskStatus mStatus;
    private final Context mContext;
    private final List<BackupHandler> mBackupHandler;
    private final List<BackupHandler> mRestoreHandler;
    /**
     * Handlers chosen for the current backup or restore; dispatchBackupRestoreResult reads their
     * names, so it expects this to be set by a prior backup or restore request.
     */
    List<BackupHandler> mSelectedHandler;
    private final OnStatusChanged mOnStatusChanged;
    private Handler mHandler;
    private AsyncTaskBackupRestore mAsyncTask;
    /**
     * False until start and again after forceQuit; while false, getStatus returns null and
     * handleMessage ignores every message.
     */
    private boolean mEnabled;
    /**
     * Counter for the ids given to backup and restore requests; cancel and removal requests keep
     * the default id of 0.
     */
    private long mNextActivityID = 1;

    public BackupRestoreTask(Context context, String className, List<BackupHandler> backupHandler,
            List<BackupHandler> restoreHandler, OnStatusChanged onStatusChanged) {
        super(className);
        this.mContext = context;
        this.mBackupHandler = backupHandler;
        this.mRestoreHandler = restoreHandler;
        // -1 for both action and activity id marks that no request has run yet.
        this.mStatus = new BackupRestoreTaskStatus(BackupRestoreTaskStatus.STATUS_INACTIVE, -1, -1);
        this.mOnStatusChanged = onStatusChanged;
    }

    /**
     * HandlerThread.getLooper waits until the thread has prepared its looper, so the handler is
     * bound to this thread's queue once start returns.
     */
    @Override
    public void start() {
        super.start();
        mEnabled = true;
        Looper looper = getLooper();
        mHandler = new BackupRestoreTaskHandler(looper);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Hands out a copy so callers cannot alter the live status; null before start or after
     * forceQuit.
     */
    public BackupRestoreTaskStatus getStatus() {
        synchronized (BackupRestoreTask.this) {
            return mEnabled ? new BackupRestoreTaskStatus(mStatus) : null;
        }
    }

    /**
     * Reports whether an async task is still running, clearing the reference once that task has
     * finished. The status-based view is read first, outside this lock, and any mismatch with the
     * task's real state is only logged; the task's state decides the result.
     */
    public boolean isActivated() {
        boolean is;
        boolean isProgress = isStatusActive();

        synchronized (BackupRestoreTask.this) {
            is = false;
            AsyncTask.Status progress = AsyncTask.Status.FINISHED;

            if (mAsyncTask != null) {
                progress = mAsyncTask.getStatus();
                if (progress.equals(AsyncTask.Status.FINISHED)) {
                    // Dropping the finished task lets later checks skip it and lets a new request
                    // start.
                    mAsyncTask = null;
                } else {
                    is = true;
                }
            }

            if (is != isProgress) {
                Log.i(LOG_TAG,
                        "Virtual activity status does not match task status: " + isProgress + " vs." + is + " status:"
                                + progress.toString() + "/"
                                + mContext.getString(BackupRestoreTaskStatus.Helper.getStatusResID(mStatus)));
            }
        }
        return is;
    }

    private boolean isStatusActive() {
        synchronized (BackupRestoreTask.this) {
            int status = mStatus.mStatus;
            // 1, 4 and 5 are the idle, completed and failed states
            return status != BackupRestoreTaskStatus.STATUS_INACTIVE &&
                    status != BackupRestoreTaskStatus.STATUS_SUCCESS &&
                    status != BackupRestoreTaskStatus.STATUS_FAILED;
        }
    }

    /**
     * Stops the looper so queued requests are never handled, and raises the cancel flag for a
     * running task. Returns false when getLooper gives null, which HandlerThread does when the
     * thread is not alive.
     */
    public boolean forceQuit() {
        Log.i(LOG_TAG, "Requested " + getClass().getSimpleName() + " to quit.");

        mEnabled = false;
        mMustCancelActivity = true;

        if (getLooper() != null) {
            getLooper().quit();
            return true;
        }

        return false;
    }

    /**
     * Called with task progress. Builds an active status that keeps the action, id, file name and
     * title but drops any earlier result fields, then notifies listeners.
     */
    public void onProgressUpdate(BackupRestoreStatus status) {
        synchronized (BackupRestoreTask.this) {
            BackupRestoreTaskStatus rettaskstatus = new BackupRestoreTaskStatus(BackupRestoreTaskStatus.STATUS_ACTIVE,
                    mStatus.mAction,
                    mStatus.mActionID);

            rettaskstatus.mBackupRestoreStatus = status;
            rettaskstatus.mResultHandlers = null;
            rettaskstatus.mResultMessage = null;
            rettaskstatus.mFileName = mStatus.mFileName;
            rettaskstatus.mTitle = mStatus.mTitle;
            mStatus = rettaskstatus;
        }
        // Removing queued status updates discards stale notifications; dispatchMessage then runs
        // handleMessage straight away on the calling thread instead of queuing it.
        mHandler.removeMessages(MSG_ID_UPDATE_STATUS);
        Message message = new Message();
        message.what = MSG_ID_UPDATE_STATUS;
        mHandler.dispatchMessage(message);
    }

    /**
     * Marks the activity as started while keeping its action, id, file name and title. The new
     * status goes out as the message object, and listeners get onStart on the calling thread.
     */
    public void onBackupProgressStart() {
        Log.i(LOG_TAG, "onBackupRestoreStart.");
        Message message = new Message();

        synchronized (BackupRestoreTask.this) {
            BackupRestoreTaskStatus rettaskstatus = new BackupRestoreTaskStatus(BackupRestoreTaskStatus.STATUS_ACTIVE,
                    mStatus.mAction,
                    mStatus.mActionID);

            rettaskstatus.mResultHandlers = null;
            rettaskstatus.mResultMessage = null;
            rettaskstatus.mFileName = mStatus.mFileName;
            rettaskstatus.mTitle = mStatus.mTitle;
            mStatus = rettaskstatus;

            message.what = MSG_ID_UPDATE_START;
            message.obj = mStatus;
        }

        mHandler.dispatchMessage(message);
    }

    /**
     * Records the final outcome. The status becomes success or failure and keeps the last progress
     * value. It also stores the names of every handler that was selected next to those reported in
     * the result. The matching notification goes out on the calling thread.
     */
    public void dispatchBackupRestoreResult(boolean succeded, String[] result_handlers, String result_message) {
        Log.i(LOG_TAG, "dispatchBackupRestoreResult: " + succeded + " \"" + result_message + "\"");
        Message message = new Message();

        String selected_handlers[] = new String[mSelectedHandler.size()];
        int i = 0;
        for (BackupHandler h : mSelectedHandler) {
            selected_handlers[i++] = h.getName();
        }
        int status = succeded ? BackupRestoreTaskStatus.STATUS_SUCCESS : BackupRestoreTaskStatus.STATUS_FAILED;
        int message_id = succeded ? MSG_ID_UPDATE_SUCCEDED : MSG_ID_UPDATE_FAILED;

        synchronized (BackupRestoreTask.this) {
            BackupRestoreTaskStatus rettaskstatus = new BackupRestoreTaskStatus(status,
                    mStatus.mAction,
                    mStatus.mActionID);

            // Kept from the previous snapshot so the last progress stays visible after completion.
            rettaskstatus.mBackupRestoreStatus = mStatus.mBackupRestoreStatus;
            rettaskstatus.mResultHandlers = result_handlers;
            rettaskstatus.mSelectedHandlers = selected_handlers;
            rettaskstatus.mResultMessage = result_message;
            rettaskstatus.mFileName = mStatus.mFileName;
            rettaskstatus.mTitle = mStatus.mTitle;
            mStatus = rettaskstatus;

            message.what = message_id;
            message.obj = rettaskstatus;
        }
        mHandler.dispatchMessage(message);
    }

    /**
     * Volatile because it is written by callers and the looper thread and read from the running
     * task.
     */
    private volatile boolean mMustCancelActivity = false;

    /**
     * Reports the cancel flag, which cancel and forceQuit set and which is cleared just before a
     * new backup or restore task starts.
     */
    public boolean mustCancelActivity() {
        if (mMustCancelActivity) {
            Log.d(LOG_TAG, "Must cancel activity.");
            return true;
        }
        return false;
    }

    /**
     * Sets the flag at once so a running task sees it without waiting for the queue. The queued
     * cancel request then only sets the flag again when a task is running, and does nothing when
     * idle.
     */
    public void cancel() {
        Log.i(LOG_TAG, "called cancel Backup/Restore");
        if (!isActivated()) {
            Log.d(LOG_TAG, "Cancel while no backup is activ.");
        }
        mMustCancelActivity = true;

        Message message = new Message();
        message.what = MSG_ID_BACKUP_RESTORE;

        SetupData setup = new SetupData();
        setup.mAction = ACTION_ID_CANCEL;
        message.obj = setup;

        getHandler().sendMessage(message);
    }

    /**
     * Always returns true without checking for a running task; if one is still active when the
     * message is handled, the request is logged and dropped.
     */
    public boolean backup(String title, String filename) {
        Message message = new Message();
        message.what = MSG_ID_BACKUP_RESTORE;

        SetupData setup = new SetupData();
        setup.mAction = ACTION_ID_BACKUP;
        setup.mExtraTitle = title;
        setup.mExtraFilename = filename;
        // Each backup or restore request gets the next id, so the status shows which request it
        // describes.
        setup.mActivityID = mNextActivityID++;
        message.obj = setup;

        getHandler().sendMessage(message);
        return true;
    }

    /**
     * Refuses, returning false, while a task is running. Otherwise it queues a restore of the
     * named file, limited to the given handler names when any are given.
     */
    public boolean restore(String filename, String[] handler_types) {
        if (isActivated()) {
            return false;
        }

        Message message = new Message();
        message.what = MSG_ID_BACKUP_RESTORE;

        SetupData setup = new SetupData();
        setup.mAction = ACTION_ID_RESTORE;
        setup.mExtraHandlers = handler_types;
        setup.mExtraFilename = filename;
        setup.mActivityID = mNextActivityID++;
        message.obj = setup;

        getHandler().sendMessage(message);
        return true;
    }

    /**
     * Fails early when a task is running or the named backup file cannot be found, so only
     * existing files reach the looper.
     */
    public boolean removeBackup(String filename) {
        if (isActivated() || BackupFile.getBackupFile(mContext, filename, true) == null) {
            return false;
        }

        Message message = new Message();
        message.what = MSG_ID_BACKUP_RESTORE;

        SetupData setup = new SetupData();
        setup.mAction = ACTION_ID_REMOVE;
        setup.mExtraFilename = filename;
        message.obj = setup;

        getHandler().sendMessage(message);
        return true;
    }

    class BackupRestoreTaskHandler extends Handler {

        public BackupRestoreTaskHandler(Looper loop) {
            super(loop);
        }

        /**
         * Handles all requests on the looper thread. Any exception is caught and logged so one bad
         * request does not end the thread.
         */
        @Override
        public void handleMessage(Message message) {
            synchronized (this) {
                if (!mEnabled) {
                    return;
                }
                try {
                    switch (message.what) {
                        case MSG_ID_BACKUP_RESTORE: {

                            SetupData setup = (SetupData) message.obj;

                            if (setup == null) {
                                Log.e(LOG_TAG, "Message Backup/Restore requires message data.");
                                break;
                            }

                            // Only one task runs at a time: a cancel request raises the flag, and
                            // any other request arriving meanwhile is discarded, not queued.
                            if (isActivated()) {
                                if (setup.mAction == ACTION_ID_CANCEL) {
                                    Log.i(LOG_TAG, "Change onProgress return value in order to cancel the current ativity.");
                                    mMustCancelActivity = true;

                                    // Let the running task finish instead of interrupting it
                                    break;
                                }

                                Log.i(LOG_TAG,
                                        "Triggered new activity while current task has not completed.");
                                break;
                            }

                            if (setup != null) {
                                String[] handlers = setup.mExtraHandlers;

                                // Backup requests draw from the backup handler list and restore
                                // requests from the restore list; cancel and removal select none.
                                List<BackupHandler> backupper = null;
                                switch (setup.mAction) {
                                    case ACTION_ID_BACKUP: {
                                        backupper = mBackupHandler;
                                        break;
                                    }

                                    case ACTION_ID_RESTORE: {
                                        backupper = mRestoreHandler;
                                        break;
                                    }

                                }

                                if (backupper == null) {
                                    mSelectedHandler = null;

                                } else if (handlers == null || handlers.length == 0) {
                                    // No names, or an empty array, means every handler in the list
                                    // is used.
                                    mSelectedHandler = backupper;

                                } else {
                                    mSelectedHandler = HandlerList.selectBackupHandlers(backupper, handlers);
                                }

                                switch (setup.mAction) {
                                    case ACTION_ID_CANCEL: {
                                        // nothing to cancel while idle
                                        break;
                                    }

                                    case ACTION_ID_BACKUP: {

                                        // Marked triggered first, so the activity id is recorded
                                        // even when the request fails right away.
                                        mStatus = new BackupRestoreTaskStatus(BackupRestoreTaskStatus.STATUS_TRIGGERED,
                                                setup.mAction,
                                                setup.mActivityID);

                                        // With neither a file name nor a title there is nothing to
                                        // name the file after, so the request fails.
                                        // MSG_ID_UPDATE_FAILED is queued and reaches onFailed
                                        // later on this thread.
                                        if (TextUtils.isEmpty(setup.mExtraFilename) && TextUtils.isEmpty(setup.mExtraTitle)) {
                                            synchronized (BackupRestoreTask.this) {
                                                mStatus = new BackupRestoreTaskStatus(BackupRestoreTaskStatus.STATUS_FAILED,
                                                        setup.mAction,
                                                        setup.mActivityID);
                                            }
                                            mHandler.sendEmptyMessage(MSG_ID_UPDATE_FAILED);
                                        } else {
                                            String filepath = null;
                                            // A title alone, say "Weekly", yields a generated file
                                            // name from createBackupFileName; if a file name is
                                            // also given, it replaces the generated one below.
                                            if (!TextUtils.isEmpty(setup.mExtraTitle)) {
                                                filepath = BackupFile.createBackupFileName(mContext, setup.mExtraTitle);
                                            }

                                            // an explicit filename overrides the one generated from the title
                                            if (!TextUtils.isEmpty(setup.mExtraFilename)) {
                                                filepath = setup.mExtraFilename;
                                            }

                                            File file = BackupFile.createBackupFile(mContext, filepath);
                                            String title = setup.mExtraTitle;

                                            synchronized (BackupRestoreTask.this) {
                                                mStatus.mFileName = filepath;
                                                mStatus.mTitle = setup.mExtraTitle;
                                            }

                                            // Cleared before the new task starts so an earlier
                                            // cancel does not stop it.
                                            mMustCancelActivity = false;
                                            mAsyncTask = new AsyncTaskBackup(mContext, BackupRestoreTask.this, mSelectedHandler, file, title, 0);
                                            mAsyncTask.execute((Void[]) null);
                                        }

                                        break;
                                    }

                                    case ACTION_ID_RESTORE: {
                                        mStatus = new BackupRestoreTaskStatus(BackupRestoreTaskStatus.STATUS_TRIGGERED,
                                                setup.mAction,
                                                setup.mActivityID);

                                        // A header that cannot be read is only logged; the restore
                                        // still runs, and the status title is then null.
                                        File file = BackupFile.getBackupFile(mContext, setup.mExtraFilename, true);
                                        BackupInfo backup_info = null;
                                        try {
                                            backup_info = BackupFile.parseBackupFileHeader(file);
                                        } catch (Exception e) {
                                            Log.w(LOG_TAG, "Can't read the header of " + setup.mExtraFilename, e);
                                        }

                                        mMustCancelActivity = false;
                                        mAsyncTask = new AsyncTaskRestore(mContext,
                                                BackupRestoreTask.this,
                                                mSelectedHandler,
                                                file,
                                                0);
                                        mAsyncTask.execute((Void[]) null);

                                        // File name and title are filled in after the task starts;
                                        // without a resolved file the requested name is shown.
                                        mStatus.mFileName = file != null ? file.getName() : setup.mExtraFilename;
                                        mStatus.mTitle = backup_info != null ? backup_info.title : null;
                                        break;
                                    }

                                    // Deletes the named backup file; removeBackup already refused
                                    // names that do not resolve to a file.
                                    case ACTION_ID_REMOVE: {
                                        File file = BackupFile.getBackupFile(mContext, setup.mExtraFilename, true);
                                        file.delete();

                                        break;
                                    }

                                }
                            }

                            break;
                        }

                        // Cancels the running async task itself; the cancel method uses the flag
                        // path instead of this message.
                        case MSG_ID_CANCEL: {
                            if (isActivated()) {
                                mAsyncTask.cancel(true);
                            }
                            break;
                        }

                        // The update ids hand the change to the listener without data; listeners
                        // read details through getStatus.
                        case MSG_ID_UPDATE_STATUS: {
                            mOnStatusChanged.onStatusChanged();
                            break;
                        }

                        case MSG_ID_UPDATE_START: {
                            mOnStatusChanged.onStart();
                            break;
                        }

                        case MSG_ID_UPDATE_SUCCEDED: {
                            mOnStatusChanged.onSucceded();
                            break;
                        }

                        case MSG_ID_UPDATE_FAILED: {
                            mOnStatusChanged.onFailed();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // The stack trace and a short log line both record the failure, and the looper
                    // keeps handling later messages.
                    e.printStackTrace();
                    Log.e(this.getClass().getSimpleName(), e.getClass().getName() + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Payload of a MSG_ID_BACKUP_RESTORE message; which fields are read depends on mAction.
     */
    public static class SetupData {

        public int mAction;

        public long mActivityID;

        @SuppressWarnings("unused")
        public boolean mExtraShowProgress;

        public String mExtraTitle;

        public String mExtraFilename;

        public String[] mExtraHandlers;

        @SuppressWarnings("unused")
        public String mExtraErrorMessage;

    }

    /**
     * Listener for status changes. The start, progress and result callbacks run on whichever
     * thread reported the change, since those go through dispatchMessage. onFailed runs on the
     * looper thread when a backup request has neither title nor file name.
     */
    public interface OnStatusChanged {

        void onStatusChanged();

        void onStart();

        void onSucceded();

        void onFailed();
    }
}
