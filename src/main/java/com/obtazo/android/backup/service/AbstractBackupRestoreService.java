/*
 * Android Service that exposes backup and restore through an IBackupRestoreService binder. onStart
 * loads the handler list once and starts one BackupRestoreTask, giving it handlers filtered by
 * backup or restore support. Task callbacks become broadcasts carrying the current status.
 * Progress broadcasts are throttled. Binding state and task activity decide when the service stops
 * itself: after unbind, success or failure, a delayed check runs on the main looper and stops the
 * service only if no client is bound and the task is idle.
 */
package com.obtazo.android.backup.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.handler.ApplicationsHandler;
import com.obtazo.android.backup.handler.HandlerList;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.service.parcelables.BackupAppInfo;
import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;
import com.obtazo.android.backup.util.BackupFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractBackupRestoreService extends Service {
    /**
     * Delay in milliseconds between a stop trigger and the delayed shutdown check.
     */
    static final int EVALUATE_SERVICE_STOP_MSTIMEOUT = 500;

    /**
     * Minimum milliseconds between two progress broadcasts, unless progress has reached its
     * maximum.
     */
    static final long MINIMUM_PROGRESS_UPDATE_DELAY = 500;
    private final static String LOG_TAG = AbstractBackupRestoreService.class.getSimpleName();

    /**
     * Bit flags for selectHandlers; HANDLER_FUNC_ANY (1 | 2 = 3) selects handlers supporting
     * either operation.
     */
    public static final int HANDLER_FUNC_BACKUP = 1 << 0;
    public static final int HANDLER_FUNC_RESTORE = 1 << 1;
    public static final int HANDLER_FUNC_ANY = HANDLER_FUNC_BACKUP | HANDLER_FUNC_RESTORE;

    // EXTRA Key
    public static final String EXTRA_STATUS = "com.obtazo.android.backup.EXTRA_STATUS";

    // Actions
    public static final String ACTION_INITIALIZED = "com.obtazo.android.backup.INITIALIZED";
    /**
     * Broadcast actions sent by sendSimpleBroadcast, each carrying the status extra.
     */
    public static final String ACTION_STARDTED = "com.obtazo.android.backup.STARTED";
    public static final String ACTION_PROGRESS = "com.obtazo.android.backup.PROGRESS";
    public static final String ACTION_SUCCEDED = "com.obtazo.android.backup.SUCCEDED";
    public static final String ACTION_FAILED = "com.obtazo.android.backup.FAILED";
    public static final String ACTION_NOTIFIED_USER = "com.obtazo.android.backup.NOTIFIED_USER";

    public static final String RESULT_OK = "true";
    public static final String RESULT_NOEXTERNALMEM = "NO EXTERNAL MEMORY";
    public static final String RESULT_FAILED = "FAILED";
    public static final String RESULT_ALREADYACTIVE = "ALREADY ACTIVE";

    /**
     * Created and started once in onStart; the binder methods and the stop logic all read it.
     */
    private BackupRestoreTask mBackupRestoreTask;
    private ArrayList<BackupHandler> mBackupHandlers;
    /**
     * Set by onBind and onRebind and cleared by onUnbind; the delayed stop check rereads it before
     * stopping.
     */
    private boolean mIsBound;
    private Handler mEvaluateStopHandler;
    private BackupRestoreTask.OnStatusChanged mOnStatusChanged;

    /**
     * Implementation of the remote interface
     */
    private final IBackupRestoreService.Stub mBinder = new IBackupRestoreService.Stub() {

        @Override
        public BackupRestoreTaskStatus getStatus() throws android.os.RemoteException {
            return mBackupRestoreTask.getStatus();
        }

        @Override
        public boolean startBackup(String defaultFilename, String excludes) {
            // Returns false without touching the task when a backup or restore is already running.
            if (isActivated()) return false;
            return mBackupRestoreTask.backup(defaultFilename, excludes);
        }


        @Override
        public void cancelBackupRestore() {
            mBackupRestoreTask.cancel();
        }

        @Override
        public boolean startRestore(String filename, String[] excludes) {
            return mBackupRestoreTask.restore(filename, excludes);
        }

        @Override
        public String[] getBackupList() throws RemoteException {
            // A null listing is passed on as null rather than as an empty array.
            File[] files = BackupFile.listBackupFiles(AbstractBackupRestoreService.this);
            if (files == null) {
                return null;
            }

            String[] fileNames = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                fileNames[i] = files[i].getName();
            }
            return fileNames;
        }

        @Override
        public BackupInfo getBackupDetails(String backupFileName) throws RemoteException {
            File file = BackupFile.getBackupFile(AbstractBackupRestoreService.this, backupFileName, true);
            BackupInfo header;
            try {
                header = BackupFile.parseBackupFileHeader(file);
            } catch (IOException | BackupException e) {
                // Unreadable or unparsable headers are reported to the client as null.
                return null;
            }
            if (header == null)
                return null;
            return header;
        }

        @Override
        public boolean isActivated() {
            return mBackupRestoreTask.isActivated();
        }

        @Override
        public boolean removeBackup(String filename) {
            return mBackupRestoreTask.removeBackup(filename);
        }

        @Override
        public String[] getSupportedHandlers(int handlerFunc) {
            // Names come back in handler list order, with unsupported handlers skipped.
            ArrayList<BackupHandler> handlers = selectHandlers(handlerFunc);
            String[] names = new String[handlers.size()];
            int i = 0;
            for (BackupHandler handler : handlers)
                names[i++] = handler.getName();
            return names;
        }

        @Override
        public String getLocalizedHandlerName(String handlerName) throws RemoteException {
            for (BackupHandler handler : mBackupHandlers) {
                if (TextUtils.equals(handler.getName(), handlerName)) {
                    return handler.getLocalizedName();
                }
            }
            // Unknown names are returned unchanged instead of null.
            return handlerName;
        }

        @Override
        public BackupAppInfo[] getApplicationInfos(String backupFile) throws RemoteException {
            Log.i(LOG_TAG, "Get applications info...");
            try {
                // Handlers supporting either backup or restore are consulted. On BackupException
                // the client receives null.
                return ApplicationsHandler.getApplicationInfos(
                        AbstractBackupRestoreService.this, selectHandlers(HANDLER_FUNC_ANY), backupFile);
            } catch (BackupException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public boolean startAppRestore(String filename, int appId) throws RemoteException {
            Log.i(LOG_TAG, "Start applications restore...");

            BackupAppInfo[] applications;
            try {
                applications = ApplicationsHandler.getApplicationInfos(
                        AbstractBackupRestoreService.this, selectHandlers(HANDLER_FUNC_RESTORE), filename);
            } catch (BackupException e) {
                e.printStackTrace();
                return false;
            }

            boolean started = false;
            // A null result is treated as no applications. Every entry with a matching id is
            // restored, and the return value is true if at least one matched.
            for (BackupAppInfo info : applications != null ? applications : new BackupAppInfo[0]) {
                if (info.id == appId) {
                    ApplicationsHandler.restoreApplication(
                            AbstractBackupRestoreService.this, filename, info);
                    started = true;
                }
            }
            return started;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // The handler list is loaded on the first onStart and reused on later starts.
        if (mBackupHandlers == null) {
            mBackupHandlers = HandlerList.getBackupHandlers(this);
        }

        // The task and its callback are built only once, so repeated start requests do not create
        // a second task.
        if (mBackupRestoreTask == null) {
            mOnStatusChanged = new BackupRestoreTask.OnStatusChanged() {
                private long mLastProgress = SystemClock.uptimeMillis();

                @Override
                public void onStatusChanged() {
                    // Serializes the timestamp check and update when status changes arrive from
                    // several threads.
                    synchronized (mOnStatusChanged) {
                        final long now = SystemClock.uptimeMillis();
                        boolean notify = false;

                        // Throttle progress broadcasts to at most one per MINIMUM_PROGRESS_UPDATE_DELAY.
                        if (now - mLastProgress > MINIMUM_PROGRESS_UPDATE_DELAY) {
                            notify = true;
                        }

                        // Send immediately if complete
                        BackupRestoreTaskStatus status = mBackupRestoreTask.getStatus();
                        // Completion bypasses the throttle. For example, with the last broadcast
                        // at 1000 ms and now at 1400 ms, 400 is not over 500, so a broadcast is
                        // sent only if main equals max.
                        if ((status.mBackupRestoreStatus != null && status.mBackupRestoreStatus.progress != null)
                                && (status.mBackupRestoreStatus.progress.main == status.mBackupRestoreStatus.progress.max)) {
                            notify = true;
                        }

                        if (notify) {
                            sendSimpleBroadcast(ACTION_PROGRESS);
                            mLastProgress = now;
                        }
                    }
                }

                @Override
                public void onStart() {
                    sendSimpleBroadcast(ACTION_STARDTED);
                }

                @Override
                public void onSucceded() {
                    sendSimpleBroadcast(ACTION_SUCCEDED);

                    // A bound client keeps the service alive; in that case the stop check happens
                    // after onUnbind instead.
                    if (!mIsBound) {
                        Log.i(LOG_TAG, "onSucceded & isUnBound: evaluateServiceStop");
                        evaluateServiceStopAfter(EVALUATE_SERVICE_STOP_MSTIMEOUT);
                    }
                }

                @Override
                public void onFailed() {
                    sendSimpleBroadcast(ACTION_FAILED);

                    if (!mIsBound) {
                        Log.i(LOG_TAG, "onFailed & isUnBound: evaluateServiceStop");
                        evaluateServiceStopAfter(EVALUATE_SERVICE_STOP_MSTIMEOUT);
                    }
                }
            };

            // The backup handler list and the restore handler list are selected separately by
            // capability.
            mBackupRestoreTask = new BackupRestoreTask(AbstractBackupRestoreService.this, this.getClass().getSimpleName(),
                    selectHandlers(HANDLER_FUNC_BACKUP), selectHandlers(HANDLER_FUNC_RESTORE),
                    mOnStatusChanged);

            // sendSimpleBroadcast reads the task status, which the task gives only once started.
            mBackupRestoreTask.start();

            // Sent only after start() so the broadcast can include a status.
            sendSimpleBroadcast(ACTION_INITIALIZED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBackupRestoreTask != null) {
            if (mBackupRestoreTask != null && mBackupRestoreTask.isAlive()) {
                Log.e(LOG_TAG, "Service is destroyed but BackupRestoreTask has not finished yet!");
                // Tells the still-running task to quit when the service is torn down.
                mBackupRestoreTask.forceQuit();
            }
        }
    }

    /**
     * Synchronized with onUnbind and evaluateServiceStopAfter, so changes to mIsBound are ordered
     * with the stop scheduling.
     */
    @Override
    public synchronized IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "Service bound.");
        mIsBound = true;
        return mBinder;
    }

    @Override
    public synchronized void onRebind(Intent intent) {
        Log.i(LOG_TAG, "Service rebound.");
        mIsBound = true;
        super.onRebind(intent);
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        mIsBound = false;


        // If the task is idle or absent, the stop check is scheduled now. Otherwise onSucceded or
        // onFailed schedules it when the task ends.
        if (mBackupRestoreTask == null || !mBackupRestoreTask.isActivated()) {
            Log.i(LOG_TAG, "onUnbind & isActivated==false: evaluateServiceStop");
            evaluateServiceStopAfter(EVALUATE_SERVICE_STOP_MSTIMEOUT);
        }

        return super.onUnbind(intent);
    }

    private synchronized void evaluateServiceStopAfter(int mstimeout) {
        Log.i(LOG_TAG, "Checking for service shutdown in " + mstimeout + " milliseconds");

        // Created lazily on the main looper and reused for every delayed check.
        if (mEvaluateStopHandler == null) {
            mEvaluateStopHandler = new Handler(getMainLooper());
        }

        final Runnable serviceStop = new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Checking for service shutdown.");

                // Conditions are checked again when the runnable runs, because a client may have
                // bound or a task may have started during the delay.
                if (!mIsBound) {
                    if (mBackupRestoreTask != null) {
                        // The activity check and forceQuit run together under the task's lock.
                        synchronized (mBackupRestoreTask) {
                            if (mBackupRestoreTask.isActivated()) {
                                Log.i(LOG_TAG, "Backup/Restore is activated.");
                                return;
                            }
                            Log.i(LOG_TAG, "BackupRestoreTask not performing any work. Asking task to quit.");
                            mBackupRestoreTask.forceQuit();
                        }
                    }
                    Log.i(LOG_TAG, "Shutting down service now!");
                    stopSelf();
                } else {
                    Log.i(LOG_TAG, "Service is bound.");
                }
            }
        };

        // Posts only if the service is unbound and idle now. Each qualifying call posts its own
        // runnable, and each runnable rechecks before stopping.
        if (!mIsBound && (mBackupRestoreTask == null || !mBackupRestoreTask.isActivated())) {
            mEvaluateStopHandler.postDelayed(serviceStop, mstimeout);
        }
    }

    /**
     * Sends a broadcast for the given action carrying the current task status
     *
     * @param action to send
     */
    void sendSimpleBroadcast(String action) {
        Intent statusChanged = new Intent(action);
        // The package name is added as a category so receivers can match this app's broadcasts.
        statusChanged.addCategory(getApplicationContext().getPackageName());

        // The status is sent inside a one-element array under EXTRA_STATUS.
        statusChanged.putExtra(EXTRA_STATUS, new BackupRestoreTaskStatus[]{mBackupRestoreTask.getStatus()});

        sendBroadcast(statusChanged);
    }


    private ArrayList<BackupHandler> selectHandlers(int flags) {
        ArrayList<BackupHandler> list = new ArrayList<>();
        for (BackupHandler handler : mBackupHandlers) {
            try {
                // Because && binds tighter than ||, a handler is added when a requested function
                // is supported. With HANDLER_FUNC_ANY, isRestoreSupported is asked only if
                // isBackupSupported returned false. A BackupException from either check leaves the
                // handler out.
                if ((flags & HANDLER_FUNC_BACKUP) != 0 && handler.isBackupSupported() ||
                        (flags & HANDLER_FUNC_RESTORE) != 0 && handler.isRestoreSupported())
                    list.add(handler);
            } catch (BackupException e) {
                e.printStackTrace();
                Log.i(LOG_TAG, "Can't detect if backup handler is supported.");
            }
        }
        return list;
    }
}
