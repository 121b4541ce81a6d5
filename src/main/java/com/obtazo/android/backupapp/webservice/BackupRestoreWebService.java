/*
 * Exposes the backup and restore service as RPC web methods: each call checks the bound service
 * connection, forwards the request to the IBackupRestoreService it holds, and copies the reply
 * into plain result classes for the serializer. The connection object, the Android context and the
 * handler list are set once in the constructor and shared by all methods. Calls that start work
 * (backup, restore, remove, restoreApp) check in a fixed order: bound, service present, not
 * already active, external storage present, file name inside the backup directory. Most methods
 * catch every exception, log it and rethrow it wrapped in a ServiceInternalErrorException.
 */
package com.obtazo.android.backupapp.webservice;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.handler.HandlerList;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.service.AbstractBackupRestoreService;
import com.obtazo.android.backup.service.BackupRestoreTask;
import com.obtazo.android.backup.service.BackupServiceConnection;
import com.obtazo.android.backup.service.IBackupRestoreService;
import com.obtazo.android.backup.service.parcelables.BackupAppInfo;
import com.obtazo.android.backup.service.parcelables.BackupInfo;
import com.obtazo.android.backup.service.parcelables.BackupRestoreTaskStatus;
import com.obtazo.android.backup.task.BackupRestoreStatus;
import com.obtazo.android.backup.util.BackupFile;
import com.obtazo.android.common.StringUtils;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebService;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceInternalErrorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@WebService(name = "BackupRestoreService")
public class BackupRestoreWebService extends RPCService {
    private static final String LOG_TAG = BackupRestoreWebService.class.getSimpleName();
    /**
     * Start-type calls return one of these four strings instead of throwing when the request is
     * refused for a known reason, so clients must compare the text; success is the string "true",
     * not a boolean.
     */
    private static final String RESULT_OK = "true";
    private static final String RESULT_FAILED = "FAILED";
    private static final String RESULT_NOEXTERNALMEM = "NO EXTERNAL MEMORY";
    private static final String RESULT_ALREADYACTIVE = "ALREADY ACTIVE";

    //
    // Classes to wrap the result
    //
    @XmlRootElement(name = "BackupFileInfoResult", namespace = "urn:android.obtazo.com:xsd")
    public static class BackupFileInfoResult {
        /**
         * Stays null when the backup header could not be read, so the client gets an empty result
         * rather than an error.
         */
        public FileInfo value;

        BackupFileInfoResult(BackupInfo info, String[] handlers) {
            // A null header gives a null value; the handler array is used only when a header
            // exists.
            value = (info == null ? null : new FileInfo(info, handlers));
        }
    }

    @XmlRootElement(name = "BackupRestoreStringResult", namespace = "urn:android.obtazo.com:xsd")
    public static class BackupRestoreStringResult {
        /**
         * May be null when built from a null String array, but never null when built from a File
         * array.
         */
        public String[] value;

        /**
         * Turns backup files into their bare names without directory, so clients only see names
         * relative to the backup directory; a null listing becomes an empty array.
         */
        BackupRestoreStringResult(File[] values) {
            if (values == null) {
                value = new String[0];
                return;
            }
            value = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                value[i] = values[i].getName();
            }
        }

        /**
         * Used for handler names from the service; the array is stored as given, null included.
         */
        public BackupRestoreStringResult(String[] values) {
            value = values;
        }
    }

    @XmlRootElement(name = "BackupRestoreAppInfoResult", namespace = "urn:android.obtazo.com:xsd")
    public static class BackupRestoreAppInfoResult {
        /**
         * Left null, not empty, when the service returned no application list, unlike the string
         * result, which falls back to an empty array.
         */
        public AppInfo[] value;

        /**
         * Each BackupAppInfo becomes one AppInfo at the same index; withIcons is passed on so the
         * icon bytes are only filled in on request.
         */
        public BackupRestoreAppInfoResult(BackupAppInfo[] values, boolean withIcons) {
            if (values == null) {
                return;
            }
            value = new AppInfo[values.length];
            int i = 0;
            for (BackupAppInfo info : values) {
                value[i] = new AppInfo(info, withIcons);
                i++;
            }
        }
    }

    @XmlRootElement(name = "BackupRestoreStatusResult", namespace = "urn:android.obtazo.com:xsd")
    public static class BackupRestoreStatusResult {
        public TaskStatus status;

        /**
         * Wraps the converted status in an extra element so that getStatus and fullInfo serialize
         * the status the same way.
         */
        BackupRestoreStatusResult(BackupRestoreTaskStatus status) {
            this.status = new TaskStatus(status);
        }
    }

    @XmlRootElement(name = "BackupRestoreFullInfoResult", namespace = "urn:android.obtazo.com:xsd")
    public static class BackupRestoreFullInfoResult {
        /**
         * Filled from the service status before the backup files are listed.
         */
        public BackupRestoreStatusResult status;
        /**
         * One entry per backup file, in listing order; it stays null only on paths that return
         * before the loop.
         */
        public BackupFullInfo[] backups;

        BackupRestoreFullInfoResult(BackupRestoreTaskStatus status) {
            this.status = new BackupRestoreStatusResult(status);
        }

        /**
         * Bundles for one file the name, the header details from getDetails and the application
         * list from getApps with icons.
         */
        public static class BackupFullInfo {
            public String name;
            public BackupFileInfoResult backupInfo;
            public BackupRestoreAppInfoResult applicationInfo;
        }
    }

    //
    // Classes to hold the individual data.
    //
    public static class FileInfo {
        /**
         * Header fields copied one by one from the parsed BackupInfo; the handlers array holds the
         * restorable handlers found in the file.
         */
        public long timestamp;
        public int version;
        public String title;
        public boolean autobackup;
        public int sdkVersion;
        public String deviceId;
        public String deviceSoftwareVersion;
        public String[] handlers;

        /**
         * Needs a non-null info; BackupFileInfoResult only calls this after its own null check.
         */
        public FileInfo(BackupInfo info, String[] handlers) {
            this.version = info.version;
            this.timestamp = info.timestamp;
            this.title = info.title;
            this.autobackup = info.autobackup;
            this.sdkVersion = info.sdkVersion;
            this.deviceId = info.deviceId;
            this.deviceSoftwareVersion = info.deviceSoftwareVersion;
            this.handlers = handlers;
        }
    }

    public static class AppInfo {
        public int id;
        public String packageName;
        public String name;
        public String description;
        public String label;
        public int versionCode;
        public String versionName;
        public byte[] icon;
        public int flags;
        public boolean isCopyProtected;

        /**
         * Copies every field of the service record, except that icon is null unless withIcons is
         * set, which keeps icon bytes out of the reply when the caller did not ask for them.
         */
        public AppInfo(BackupAppInfo info, boolean withIcons) {
            this.id = info.id;
            this.packageName = info.packageName;
            this.name = info.name;
            this.description = info.description;
            this.label = info.label;
            this.versionCode = info.versionCode;
            this.versionName = info.versionName;
            this.icon = (withIcons ? info.icon : null);
            this.flags = info.flags;
            this.isCopyProtected = info.isCopyProtected;
        }
    }

    /**
     * Overall progress counters copied as they are from the task status; this code does not limit
     * their range.
     */
    public static class Progress {
        public int max;
        public int main;
        public int primary;
        public int secondary;

        public Progress(BackupRestoreStatus.Progress progress) {
            this.max = progress.max;
            this.main = progress.main;
            this.primary = progress.primary;
            this.secondary = progress.secondary;
        }
    }

    /**
     * Current and max position of one level of progress (handler, step, tables or rows).
     */
    public static class LocalProgress {
        public int max;
        public int current;

        public LocalProgress(BackupRestoreStatus.LocalProgress progress) {
            this.max = progress.max;
            this.current = progress.current;
        }
    }

    public static class Status {
        public String message;
        public Progress progress;
        public LocalProgress handler;
        public LocalProgress step;
        public LocalProgress tables;
        public LocalProgress rows;

        /**
         * Each nested progress block is converted only when present in the task status, so missing
         * levels appear as null fields in the reply.
         */
        Status(BackupRestoreStatus status) {
            this.message = status.message;
            if (status.progress != null)
                this.progress = new Progress(status.progress);
            if (status.handler != null)
                this.handler = new LocalProgress(status.handler);
            if (status.step != null)
                this.step = new LocalProgress(status.step);
            if (status.tables != null)
                this.tables = new LocalProgress(status.tables);
            if (status.rows != null)
                this.rows = new LocalProgress(status.rows);
        }
    }

    public static class TaskStatus {
        /**
         * Local status codes that are sent to clients; the service's own constants are mapped onto
         * these so the web values do not depend on the service's numbering.
         */
        protected final static int STATUS_UNDEFINED = -1;
        protected final static int STATUS_INACTIVE = 1;
        protected final static int STATUS_TRIGGERED = 2;
        protected final static int STATUS_ACTIVE = 3;
        protected final static int STATUS_SUCCESS = 4;
        protected final static int STATUS_FAILED = 5;

        /**
         * Action codes sent to clients: cancel 0, backup 1, restore 2, and -1 for anything not
         * recognised.
         */
        protected final static int ACTION_ID_UNDEFINED = -1;
        protected final static int ACTION_ID_CANCEL = 0;
        protected final static int ACTION_ID_BACKUP = 1;
        protected final static int ACTION_ID_RESTORE = 2;

        /**
         * One of the STATUS_ values above; for example a service status of STATUS_ACTIVE is sent
         * as 3.
         */
        public int activityStatus; // result
        public int action; // result
        public Status progressStatus; // result

        /**
         * Handler lists and messages are passed on from the service status without change.
         */
        public String[] selectedHandlers;
        public String[] processedHandlers;
        public String resultMessage;
        public String fileName;
        public String title;

        /**
         * Turns a service task status into the wire form: two switches translate the numeric
         * status and action, then the optional progress block and text fields are copied.
         */
        public TaskStatus(BackupRestoreTaskStatus status) {
            // map the service's status values onto the web service values
            switch (status.mStatus) {
                case BackupRestoreTaskStatus.STATUS_INACTIVE:
                    this.activityStatus = STATUS_INACTIVE;
                    break;

                case BackupRestoreTaskStatus.STATUS_TRIGGERED:
                    this.activityStatus = STATUS_TRIGGERED;
                    break;

                case BackupRestoreTaskStatus.STATUS_ACTIVE:
                    this.activityStatus = STATUS_ACTIVE;
                    break;

                case BackupRestoreTaskStatus.STATUS_SUCCESS:
                    this.activityStatus = STATUS_SUCCESS;
                    break;

                case BackupRestoreTaskStatus.STATUS_FAILED:
                    this.activityStatus = STATUS_FAILED;
                    break;

                // Any service status outside the five known ones is reported as STATUS_UNDEFINED
                // (-1) rather than passed through.
                default:
                    this.activityStatus = STATUS_UNDEFINED;
                    break;
            }

            // Same mapping for the action; for example BackupRestoreTask.ACTION_ID_RESTORE becomes
            // 2.
            switch (status.mAction) {
                case BackupRestoreTask.ACTION_ID_BACKUP:
                    this.action = ACTION_ID_BACKUP;
                    break;

                case BackupRestoreTask.ACTION_ID_RESTORE:
                    this.action = ACTION_ID_RESTORE;
                    break;

                case BackupRestoreTask.ACTION_ID_CANCEL:
                    this.action = ACTION_ID_CANCEL;
                    break;

                default:
                    this.action = ACTION_ID_UNDEFINED;
                    break;
            }

            if (status != null) {
                // The detailed progress is only present while the service reports one; otherwise
                // progressStatus stays null.
                if (status.mBackupRestoreStatus != null) {
                    progressStatus = new Status(status.mBackupRestoreStatus);
                }
                // The service's result handler list is published as processedHandlers.
                processedHandlers = status.mResultHandlers;
                selectedHandlers = status.mSelectedHandlers;
                resultMessage = status.mResultMessage;
                fileName = status.mFileName;
                title = status.mTitle;
            }
        }
    }

    private final Context mContext;
    /**
     * Handlers known to this app, loaded once at construction; only used to look up localized
     * handler names.
     */
    private final ArrayList<BackupHandler> mBackupHandlers;
    /**
     * Shared connection to the backup service; every call that needs the service reads it again
     * through getService(), so a later rebind is picked up.
     */
    private final BackupServiceConnection mServiceConnectionInfo;

    /**
     * Builds the handler list right away from the context, so the context must be usable when the
     * web service is created.
     */
    public BackupRestoreWebService(Context context, BackupServiceConnection conn) {
        mContext = context;
        mServiceConnectionInfo = conn;
        mBackupHandlers = HandlerList.getBackupHandlers(mContext);
    }

    /**
     * Combines the service status with details and the application list (with icons) for every
     * backup file in one reply.
     */
    @WebMethod(name = "fullInfo", method = WebMethod.Method.GET)
    public BackupRestoreFullInfoResult fullInfo() throws ServiceException {
        try {
            // Fails early unless the service is both present and bound.
            if ((mServiceConnectionInfo.getService() == null) || !mServiceConnectionInfo.isBound()) {
                throw new ServiceInternalErrorException();
            }
            BackupRestoreTaskStatus trs;
            try {
                trs = mServiceConnectionInfo.getService().getStatus();
            } catch (RemoteException e) {
                throw new ServiceInternalErrorException();
            }

            // The status is taken before the files are listed, so it reflects the moment of the
            // call rather than the end of the scan.
            BackupRestoreFullInfoResult result = new BackupRestoreFullInfoResult(trs);
            File[] files = BackupFile.listBackupFiles(mContext);
            // With no file listing at all the whole reply is null, status included.
            if (files == null) {
                return null;
            }
            result.backups = new BackupRestoreFullInfoResult.BackupFullInfo[files.length];
            for (int i = 0; i < files.length; i++) {
                BackupRestoreFullInfoResult.BackupFullInfo backup = new BackupRestoreFullInfoResult.BackupFullInfo();
                backup.name = files[i].getName();
                // Calls the public getDetails and getApps for each file; an unreadable header
                // gives an empty entry, but any exception from them fails the whole fullInfo call.
                backup.backupInfo = getDetails(backup.name);
                backup.applicationInfo = getApps(backup.name, true);
                result.backups[i] = backup;

            }

            return result;

        } catch (Exception e) {
            // Every exception ends up here, including the ServiceInternalErrorException thrown
            // above, and is logged once and rethrown wrapped for the RPC layer.
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Returns the current task status of the service in the web form built by TaskStatus.
     */
    @WebMethod(name = "getStatus", method = WebMethod.Method.GET)
    public BackupRestoreStatusResult getStatus() throws ServiceException, ServiceInternalErrorException {

        Log.v(LOG_TAG, "getStatus()");
        try {
            // Bound state is checked before the service object so that each case gets its own log
            // message.
            if (!mServiceConnectionInfo.isBound()) {
                Log.e(LOG_TAG, "service is not bound.");
                throw new ServiceInternalErrorException();
            }

            IBackupRestoreService service = mServiceConnectionInfo.getService();
            if (service == null) {
                Log.e(LOG_TAG, "service is not available.");
                throw new ServiceInternalErrorException();
            }

            BackupRestoreTaskStatus trs;
            try {
                trs = service.getStatus();
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "getStatus failed.");
                throw new ServiceInternalErrorException();
            }

            // The localized action and status texts are only resolved for the verbose log below;
            // the reply carries the numeric codes.
            String action = mContext.getString(BackupRestoreTaskStatus.Helper.getActionResID(trs));
            String status = mContext.getString(BackupRestoreTaskStatus.Helper.getStatusResID(trs));

            Log.v(LOG_TAG, "action: " + action + "  status: " + status);

            return new BackupRestoreStatusResult(trs);

        } catch (Exception e) {
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Names of all handlers the service supports for any function.
     */
    @WebMethod(name = "getHandlers", method = WebMethod.Method.GET)
    public BackupRestoreStringResult getHandlers() {
        BackupRestoreStringResult reply = null;
        String[] handlers = null;
        try {
            // HANDLER_FUNC_ANY asks the service for handlers of every function type.
            handlers = getSupportedHandlers(AbstractBackupRestoreService.HANDLER_FUNC_ANY);
            reply = new BackupRestoreStringResult(handlers);
        } catch (ServiceInternalErrorException e) {
            // A missing or unbound service is not reported as an error here; the method then
            // returns null.
            e.printStackTrace();
        }
        return reply;
    }

    /**
     * Looks up the handler by its exact name; an unknown name is returned unchanged, so clients
     * can always show something.
     */
    @WebMethod(name = "getDefaultLocalizedHandlerName", method = WebMethod.Method.GET)
    public String getDefaultLocalizedHandlerName(@WebParam(name = "name") String name) {
        BackupHandler handler = getHandler(mBackupHandlers, name);
        return (handler == null ? name : handler.getLocalizedName());
    }

    /**
     * Resolves the name through the same lookup as getDefaultLocalizedHandlerName, with the same
     * fallback to the given name.
     */
    @WebMethod(name = "getLocalizedHandlerName", method = WebMethod.Method.GET)
    public String getLocalizedHandlerName(@WebParam(name = "name") String name,
            @WebParam(name = "language", defaultValue = "", optional = true) String language,
            @WebParam(name = "country", defaultValue = "", optional = true) String country) {
        BackupHandler handler = getHandler(mBackupHandlers, name);
        return (handler == null ? name : handler.getLocalizedName());
    }

    /**
     * Bare names of the backup files in the backup directory; an empty array when the listing is
     * null.
     */
    @WebMethod(name = "getFilenames", method = WebMethod.Method.GET)
    public BackupRestoreStringResult getFilenames() throws ServiceInternalErrorException {

        try {
            File[] backups = BackupFile.listBackupFiles(mContext);
            return new BackupRestoreStringResult(backups);
        } catch (Exception e) {
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Reports the backup directory name as BackupFile computes it for this context.
     */
    @WebMethod(name = "getDirectoryName", method = WebMethod.Method.GET)
    public String getDirectoryName() {
        return (BackupFile.getBackupDirectoryName(mContext));
    }

    /**
     * Full path of the backup directory; checkBackupFileName uses the same path as the root that
     * file names must stay under.
     */
    @WebMethod(name = "getDirectoryPath", method = WebMethod.Method.GET)
    public String getDirectoryPath() {
        return (BackupFile.getBackupDirectoryPath(mContext));
    }

    /**
     * Reads a backup file's header and lists which handlers in it the service can restore.
     */
    @WebMethod(name = "getDetails", method = WebMethod.Method.GET)
    public BackupFileInfoResult getDetails(@WebParam(name = "filename") String filename)
            throws ServiceException {
        try {
            // Rejects names that resolve outside the backup directory before the file is opened.
            checkBackupFileName(filename);
            File backup = BackupFile.getBackupFile(mContext, filename, true);
            BackupInfo info;
            String[] handlers;

            try {
                // The handler list is only built when a header was parsed; without one both values
                // stay null.
                info = BackupFile.parseBackupFileHeader(backup);
                if (info == null) {
                    handlers = null;
                } else {
                    // Only handlers the service can restore are passed to listBackupHandlers
                    // together with the file.
                    handlers = BackupFile.listBackupHandlers(
                            getSupportedHandlers(AbstractBackupRestoreService.HANDLER_FUNC_RESTORE), backup);
                }

                return new BackupFileInfoResult(info, handlers);

            } catch (IOException e) {
                e.printStackTrace();
                // Read errors are reported as internal errors; the outer catch wraps this
                // exception once more.
                throw new ServiceInternalErrorException("Failed call to getBackupDeteails", e);
            } catch (BackupException e) {
                // A BackupException produces a result with a null value instead of an error, so
                // one bad file does not break listings such as fullInfo.
                return new BackupFileInfoResult(null, null);
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Application records stored in a backup file; icons are only included when the optional icons
     * parameter is true.
     */
    @WebMethod(name = "getApps", method = WebMethod.Method.GET)
    public BackupRestoreAppInfoResult getApps(@WebParam(name = "filename") String filename,
            @WebParam(name = "icons", defaultValue = "false", optional = true) boolean icons)
            throws ServiceException {
        BackupAppInfo[] packages = null;

        try {
            // Same directory check as the other file-based calls.
            checkBackupFileName(filename);
            try {
                // Unlike the other methods, there is no bound check here; a null service ends in
                // the outer catch as an internal error.
                packages = mServiceConnectionInfo.getService().getApplicationInfos(filename);
            } catch (RemoteException e) {
                e.printStackTrace();
                // A remote failure becomes a reply whose value is null rather than an error.
                packages = null;
            }
            return new BackupRestoreAppInfoResult(packages, icons);
        } catch (Exception e) {
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Starts a backup with a title and an optional target file name; returns a result string, not
     * the job outcome.
     */
    @WebMethod(name = "backup", method = WebMethod.Method.GET)
    @SuppressWarnings("deprecation")
    public String backup(@WebParam(name = "title") String title,
            @WebParam(name = "filename", optional = true) String filename) throws ServiceException {
        Log.i(LOG_TAG, "backup(\"" + title + "\",\"" + filename + "\")");

        try {
            if (!mServiceConnectionInfo.isBound()) {
                Log.e(LOG_TAG, "service is not available.");
                throw new ServiceInternalErrorException();
            }

            IBackupRestoreService service = mServiceConnectionInfo.getService();
            if (service == null) {
                Log.e(LOG_TAG, "service not found.");
                throw new ServiceInternalErrorException();
            }

            // Only one backup or restore task may run at a time; a busy service answers ALREADY
            // ACTIVE instead of throwing.
            if (service.isActivated()) {
                Log.e(LOG_TAG, "service is already activated.");
                return (RESULT_ALREADYACTIVE);
            }

            // External storage is checked before anything is started, because the backup files
            // live there.
            if (!BackupFile.isExternalStorageAvailable(false)) {
                Log.e(LOG_TAG, "no external memory.");
                return (RESULT_NOEXTERNALMEM);
            }

            // An omitted file name passes the check and is passed on to startBackup as given.
            checkBackupFileName(filename);
            try {
                // True from startBackup only means the task was accepted; progress and result have
                // to be polled through getStatus.
                if (mServiceConnectionInfo.getService().startBackup(title, filename)) {
                    return (RESULT_OK);
                } else {
                    Log.e(LOG_TAG, "start backup failed.");
                    return (RESULT_FAILED);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "start backup caught exception.", e);
                throw new ServiceInternalErrorException();
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Starts a full restore from a backup file, optionally limited to a list of handlers.
     */
    @WebMethod(name = "restore", method = WebMethod.Method.GET)
    @SuppressWarnings("deprecation")
    public String restore(@WebParam(name = "filename") String filename,
            @WebParam(name = "handlers", optional = true) String handlers) throws ServiceException {
        Log.i(LOG_TAG, "restore(\"" + filename + "\")");

        try {
            if (!mServiceConnectionInfo.isBound()) {
                Log.e(LOG_TAG, "service is not bound.");
                throw new ServiceInternalErrorException();
            }

            IBackupRestoreService service = mServiceConnectionInfo.getService();
            if (service == null) {
                Log.e(LOG_TAG, "service is not available.");
                throw new ServiceInternalErrorException();
            }

            if (service.isActivated()) {
                Log.e(LOG_TAG, "service is already activated.");
                return (RESULT_ALREADYACTIVE);
            }

            if (!BackupFile.isExternalStorageAvailable(false)) {
                Log.e(LOG_TAG, "no external memory.");
                return (RESULT_NOEXTERNALMEM);
            }

            checkBackupFileName(filename);
            try {
                // The handlers parameter is a comma-separated list; it is split on commas into the
                // array passed to startRestore.
                String[] handlerList = StringUtils.splitString(handlers, ",");
                if (mServiceConnectionInfo.getService().startRestore(filename, handlerList)) {
                    return (RESULT_OK);
                } else {
                    Log.e(LOG_TAG, "start retore failed.");
                    return (RESULT_FAILED);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "start restore caught exception.", e);
                throw new ServiceInternalErrorException();
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Deletes a backup file through the service, with the same checks as the start calls, so files
     * are not removed while a task is running.
     */
    @WebMethod(name = "remove", method = WebMethod.Method.GET)
    @SuppressWarnings("deprecation")
    public String remove(@WebParam(name = "filename") String filename) throws ServiceException {
        Log.i(LOG_TAG, "remove(\"" + filename + "\")");

        try {
            if (!mServiceConnectionInfo.isBound()) {
                Log.e(LOG_TAG, "service is not bound.");
                throw new ServiceInternalErrorException();
            }

            IBackupRestoreService service = mServiceConnectionInfo.getService();
            if (service == null) {
                Log.e(LOG_TAG, "service is not available.");
                throw new ServiceInternalErrorException();
            }

            if (service.isActivated()) {
                Log.e(LOG_TAG, "service is already activated.");
                return (RESULT_ALREADYACTIVE);
            }

            if (!BackupFile.isExternalStorageAvailable(false)) {
                Log.e(LOG_TAG, "no external memory.");
                return (RESULT_NOEXTERNALMEM);
            }

            checkBackupFileName(filename);
            try {
                // The service does the removal; false from it becomes the FAILED string.
                if (mServiceConnectionInfo.getService().removeBackup(filename)) {
                    return (RESULT_OK);
                } else {
                    Log.e(LOG_TAG, "remove failed.");
                    return (RESULT_FAILED);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "remove caught exception.", e);
                throw new ServiceInternalErrorException();
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Restores a single application, chosen by its id from getApps, out of the given backup file.
     */
    @WebMethod(name = "restoreApp", method = WebMethod.Method.GET)
    @SuppressWarnings("deprecation")
    public String restoreApp(@WebParam(name = "filename") String filename,
            @WebParam(name = "id") int id) throws ServiceException {
        Log.i(LOG_TAG, "restoreApp(\"" + filename + "\")");

        try {
            if (!mServiceConnectionInfo.isBound()) {
                Log.e(LOG_TAG, "service is not bound.");
                throw new ServiceInternalErrorException();
            }

            IBackupRestoreService service = mServiceConnectionInfo.getService();
            if (service == null) {
                Log.e(LOG_TAG, "service is not available.");
                throw new ServiceInternalErrorException();
            }

            if (service.isActivated()) {
                Log.e(LOG_TAG, "service is already activated.");
                return (RESULT_ALREADYACTIVE);
            }

            if (!BackupFile.isExternalStorageAvailable(false)) {
                Log.e(LOG_TAG, "no external memory.");
                return (RESULT_NOEXTERNALMEM);
            }

            checkBackupFileName(filename);
            try {
                // The id must be one of the AppInfo ids the service reports for this file.
                if (mServiceConnectionInfo.getService().startAppRestore(filename, id)) {
                    return (RESULT_OK);
                } else {
                    Log.e(LOG_TAG, "restore app failed.");
                    return (RESULT_FAILED);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "remove restore app exception.", e);
                throw new ServiceInternalErrorException();
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Asks the service to stop the running task; it has no file name and no storage check.
     */
    @WebMethod(name = "cancel", method = WebMethod.Method.GET)
    @SuppressWarnings("deprecation")
    public String cancel() throws ServiceException {
        try {
            Log.w(LOG_TAG, "received cancel request");

            if (!mServiceConnectionInfo.isBound()) {
                Log.e(LOG_TAG, "service is not bound.");
                throw new ServiceInternalErrorException();
            }

            IBackupRestoreService service = mServiceConnectionInfo.getService();
            if (service == null) {
                Log.e(LOG_TAG, "service is not available.");
                throw new ServiceInternalErrorException();
            }
            try {
                // Cancel is only sent while a task is active; when nothing runs, the call still
                // counts as success.
                if (service.isActivated()) {
                    Log.d(LOG_TAG, "trigger cancel at service.");
                    service.cancelBackupRestore();
                } else {
                    Log.d(LOG_TAG, "service is not active.");
                }
                // The result is "true" in both branches, so repeated cancel requests do no harm.
                return (RESULT_OK);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "service remote exception.", e);
                throw new ServiceInternalErrorException();
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "WebService failed due to exception:", e);
            throw new ServiceInternalErrorException(e);
        }
    }

    /**
     * Nothing to set up when the RPC layer registers this service; all state comes from the
     * constructor.
     */
    @Override
    public void onRegister() {
    }

    /**
     * Nothing to release on unregister; the service connection is not unbound here.
     */
    @Override
    public void onUnregister() {
    }

    /**
     * Makes sure a client-supplied file name stays inside the backup directory. Both paths are
     * made canonical, so ".." parts and links are resolved, and then the target's parents are
     * walked up to the root. For example "a.bak" gives a target whose parent is the base, so it
     * passes; "../a.bak" resolves above the base, no parent matches and the call fails. A name
     * that resolves to the base itself also fails, because only the parents of the target are
     * compared.
     */
    private void checkBackupFileName(String filename) throws IOException, ServiceInternalErrorException {
        // The RPC dispatcher hands an optional file name that the client left out as "".
        if (filename == null || filename.length() == 0) {
            return;
        }
        String dirPath = BackupFile.getBackupDirectoryPath(mContext);
        File base = new File(dirPath == null ? "" : dirPath).getCanonicalFile();
        // Resolving against base first lets relative names like "sub/x" be checked the same way as
        // plain names.
        File target = new File(base, filename).getCanonicalFile();
        // Any ancestor may match, so files in subdirectories of the backup directory are accepted
        // as well.
        for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(base)) {
                return;
            }
        }
        Log.e(LOG_TAG, "file name outside of backup directory: " + filename);
        throw new ServiceInternalErrorException();
    }

    /**
     * Asks the service which handlers it supports for the given function type, such as
     * HANDLER_FUNC_ANY or HANDLER_FUNC_RESTORE.
     */
    private String[] getSupportedHandlers(int type) throws ServiceInternalErrorException {
        String[] handlers = null;
        // Same guard as fullInfo: a missing or unbound service becomes an internal error, and
        // getHandlers then returns null.
        if (mServiceConnectionInfo.getService() == null || !mServiceConnectionInfo.isBound()) {
            throw new ServiceInternalErrorException();
        }
        try {
            handlers = mServiceConnectionInfo.getService().getSupportedHandlers(type);
        } catch (RemoteException e) {
            throw new ServiceInternalErrorException();
        }
        return handlers;
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first match in list order, or null
     * when no handler has that name.
     */
    private BackupHandler getHandler(ArrayList<BackupHandler> handlerList, String handlerName) {
        // The loop walks a copy of the list made with toArray.
        BackupHandler[] handlers = handlerList.toArray(new BackupHandler[handlerList.size()]);
        for (int i = 0; i < handlers.length; i++) {
            BackupHandler handler = handlers[i];
            if (handler.getName().equals(handlerName)) {
                return handler;
            }
        }
        // A null return makes both name lookups fall back to the name the client sent.
        return null;
    }

}
