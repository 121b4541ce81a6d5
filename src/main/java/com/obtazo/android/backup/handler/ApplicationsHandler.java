/*
 * Saves a record of every installed app and copies the APKs of non-system apps into a backup zip,
 * then reads those records back and reinstalls single apps. When backing up, backupApplicationInfo
 * writes one tagged protobuf record per app. Separately, backupApplicationBinaries stores each APK
 * as a zip entry named "<package>.apk". When restoring, getApplicationInfos finds this handler in
 * a list, opens the zip entry named after it, checks the leading version number and calls
 * restoreApplicationsList to parse the records. restoreApplication then either opens a market
 * search or extracts the stored APK to a temp file and starts the system package installer through
 * a content URI.
 */
package com.obtazo.android.backup.handler;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import com.obtazo.android.backup.LocalFileContentProvider;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupFileFormatException;
import com.obtazo.android.backup.exception.BackupHandlerVersionException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.service.parcelables.BackupAppInfo;
import com.obtazo.android.backup.util.BackupFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * {@link ApplicationsHandler} is responsible for storing information about all installed applications
 * (package name, version code, version name ...) and also for backing up the application binaries (*.apk)
 * The install of the applications from {@link ApplicationsHandler} is supported and it is done by calling the system
 * package installer.
 */
public class ApplicationsHandler implements BackupHandler {
    /**
     * Result type holding a list of app infos; its constructor is package-private, so only code in
     * this package creates one.
     */
    public static class ApplicationRestoreResult implements RestoreResult {

        public final ArrayList<BackupAppInfo> mApplicationInfo;

        ApplicationRestoreResult(final ArrayList<BackupAppInfo> applicationInfo) {
            mApplicationInfo = applicationInfo;
        }
    }

    /**
     * Appended to the package name to form the zip entry name, both when writing and when looking
     * up an APK. For example, "com.example.app" is stored as "com.example.app.apk", so both sides
     * must use the same suffix.
     */
    private static final String DEFAULT_APK_FILE_EXTENSION = ".apk";

    /**
     * Chunk size for copying an APK into the zip and back out to a temp file.
     */
    private static final int DEFAULT_BUFFER_SIZE = 65535;

    /**
     * Field numbers shared by the writer in backupApplicationInfo and the reader in
     * restoreApplicationsList; changing one makes existing backups parse that field as unknown.
     */
    private static final int FIELD_APP_DESCRIPTION = 6;

    private static final int FIELD_APP_FLAGS = 8;

    private static final int FIELD_APP_ICON = 4;

    private static final int FIELD_APP_IS_COPY_PROTECTED = 11;

    private static final int FIELD_APP_LABEL = 5;

    private static final int FIELD_APP_NAME = 3;

    private static final int FIELD_APP_PACKAGENAME = 2;

    private static final int FIELD_APP_VERSION_CODE = 9;

    private static final int FIELD_APP_VERSION_NAME = 10;

    /**
     * Written once, before any app record, holding the number of records that follow.
     */
    private static final int FIELD_COUNT_APPS = 1;

    /**
     * Ends one app record; it is written as a bare tag with no payload, and the reader stops the
     * per-app loop when it sees it.
     */
    private static final int FIELD_EOL = 99;

    private final static String LOG_TAG = ApplicationsHandler.class.getSimpleName();

    public static final String NAME = "Applications";

    /**
     * Backups the application binary {@code app} into a zip file
     * 
     * @param ctx the application context
     * @param app the application to be backed up
     * @param zipOutStream the {@link ZipOutputStream} to which the binary will be written to
     * @throws BackupException thrown on failure
     */
    public static void backupApplicationBinary(final Context ctx, final ApplicationInfo app,
            final ZipOutputStream zipOutStream) throws BackupException {
        // Used to leave out this app's own APK.
        final String thisPackageName = ctx.getPackageName();
        // system app or self backup
        if (((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || TextUtils.equals(app.packageName, thisPackageName)) {
            return;
        }

        // A SecurityException while touching the APK is swallowed, so that app is just left out;
        // I/O errors are wrapped as BackupIOException.
        try {
            final File apkSource = new File(app.sourceDir);

            // sanity check
            if (!apkSource.isFile() || !apkSource.canRead() || TextUtils.isEmpty(app.packageName)) {
                return;
            }

            final String name = app.packageName + DEFAULT_APK_FILE_EXTENSION;
            final ZipEntry entry = new ZipEntry(name);
            // The entry is opened before the file stream, so the outer finally closes it even when
            // opening or reading the APK fails.
            zipOutStream.putNextEntry(entry);
            try {
                final FileInputStream is = new FileInputStream(apkSource);
                try {
                    final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                    int n = 0;
                    while ((n = is.read(buffer)) != -1) {
                        zipOutStream.write(buffer, 0, n);
                    }
                } finally {
                    is.close();
                }
            } finally {
                zipOutStream.closeEntry();
            }
        } catch (final SecurityException e) {

        } catch (final IOException e) {
            throw new BackupIOException(e);
        }
    }

    /**
     * Backup all applications on the device
     * 
     * @param ctx the application context
     * @param zipOutStream the {@link ZipOutputStream} to which the binaries will be written to
     * @param ph progress handler to inform the caller about progress status
     * @throws BackupException thrown on failure
     */
    public static void backupApplicationBinaries(final Context ctx, final ZipOutputStream zipOutStream,
            final ProgressHandler ph) throws BackupException {

        final PackageManager pm = ctx.getPackageManager();
        // Hands every installed app to backupApplicationBinary, which does all the filtering.
        final List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES);

        for (final ApplicationInfo app : apps) {
            ApplicationsHandler.backupApplicationBinary(ctx, app, zipOutStream);
        }
    }

    /**
     * Writes information about all installed applications to the {@link CodedOutputStream}
     * 
     * @param ctx the application context
     * @param codedOutStream the stream the application info is written to
     * @param ph progress handler to inform the caller about progress status
     * @throws BackupException thrown on failure
     */
    public static void backupApplicationInfo(final Context ctx, final CodedOutputStream codedOutStream,
            final ProgressHandler ph) throws BackupException {
        final PackageManager pm = ctx.getPackageManager();

        try {
            final String nameOfThisPackage = ctx.getPackageName();
            final List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES);

            // The count covers all listed apps, including system apps and this app. The reader
            // loops exactly this many times, so every app must produce one record ending in
            // FIELD_EOL.
            codedOutStream.writeInt32(FIELD_COUNT_APPS, apps.size());
            for (final ApplicationInfo app : apps) {
                final String packageName = app.packageName;
                final String appName = app.name;
                int appFlags = app.flags;
                // Treated as copy-protected when the private APK path differs from the public one;
                // restoreApplication sends such apps to a market search instead of installing the
                // stored APK.
                final boolean appIsCopyProtected = !app.sourceDir.equals(app.publicSourceDir);
                final ByteArrayOutputStream appIconByteStream = new ByteArrayOutputStream();
                // These defaults stay if the package lookup fails: version code 0, and a null
                // name, which means that field is not written.
                int appVersionCode = 0;
                String appVersionName = null;
                String appLabel = null;
                String appDescription = null;
                try {
                    final PackageInfo thisPackage = pm.getPackageInfo(packageName, 0);
                    appVersionCode = thisPackage.versionCode;
                    appVersionName = thisPackage.versionName;
                } catch (final PackageManager.NameNotFoundException e) {
                }

                try {
                    final int appIconResId = app.icon;
                    final int appLabelResId = app.labelRes;
                    final int appDescResId = app.descriptionRes;
                    // Label, description and icon are read from the app's own resources, each only
                    // when its resource id is non-zero. They share one try block, so if the label
                    // lookup throws, the description and icon are not attempted.
                    final Resources appRes = pm.getResourcesForApplication(app);
                    if (appLabelResId != 0) {
                        appLabel = appRes.getString(appLabelResId);
                    }

                    if (appDescResId != 0) {
                        appDescription = appRes.getString(appDescResId);
                    }

                    if (appIconResId != 0) {
                        // Copies the raw icon resource in 16 KiB chunks until read returns 0 or
                        // -1.
                        final InputStream appIconRawStream = appRes.openRawResource(appIconResId);
                        final byte[] buffer = new byte[1024 * 16];
                        int len;
                        while ((len = appIconRawStream.read(buffer)) > 0) {
                            appIconByteStream.write(buffer, 0, len);
                        }
                        appIconRawStream.close();
                    }
                } catch (final PackageManager.NameNotFoundException e) {

                } catch (final Resources.NotFoundException e) {

                }
                /**
                 * Flag is used to prevent from installing the app it self. This flag will be
                 * interpreted during restore
                 */
                if (TextUtils.equals(packageName, nameOfThisPackage)) {
                    appFlags |= ApplicationInfo.FLAG_SYSTEM;
                }

                // The package name, flags, version code and copy-protected flag are always
                // written; the other fields only when present. The reader dispatches on the field
                // number, so the order of fields inside a record does not matter to it.
                codedOutStream.writeString(FIELD_APP_PACKAGENAME, packageName);
                codedOutStream.writeInt32(FIELD_APP_FLAGS, appFlags);
                codedOutStream.writeInt32(FIELD_APP_VERSION_CODE, appVersionCode);
                codedOutStream.writeBool(FIELD_APP_IS_COPY_PROTECTED, appIsCopyProtected);
                if (appVersionName != null)
                    codedOutStream.writeString(FIELD_APP_VERSION_NAME, appVersionName);
                if (appName != null)
                    codedOutStream.writeString(FIELD_APP_NAME, appName);
                if (appLabel != null)
                    codedOutStream.writeString(FIELD_APP_LABEL, appLabel);
                if (appDescription != null)
                    codedOutStream.writeString(FIELD_APP_DESCRIPTION, appDescription);
                if (appIconByteStream.size() > 0) {
                    codedOutStream.writeBytes(FIELD_APP_ICON, ByteString.copyFrom(appIconByteStream.toByteArray()));
                }
                // Only the tag is written, and restoreApplicationsList reads no value after it.
                codedOutStream.writeTag(FIELD_EOL, WireFormat.WIRETYPE_VARINT);

                // Releases the per-app icon buffer before the next app.
                appIconByteStream.close();

            }
        } catch (final IOException e) {
            throw new BackupIOException(e);
        }
    }

    /**
     * Return true if Non-Market applications installation is allowed
     * 
     * @param ctx the application context
     * @return true if installing from unknown sources is enabled
     */
    public static boolean isInstallNonMarketAppsAllowed(final Context ctx) {
        // Reads the secure setting, with 0 as the default when it is absent, so a missing setting
        // means not allowed.
        return (Settings.Secure.getInt(ctx.getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0);
    }

    /**
     * Restores the application binary package name {@code packageName} and initiates the installation
     * from the 'package installer' activity
     * 
     * @param ctx the application context
     * @param zipInputFile the backup zip file containing the binary
     * @param packageName the package name of the application
     * @return true if the installation was started, false if the binary is not in the backup
     * @throws BackupException thrown on failure
     */
    public static boolean restoreApplicationBinary(final Context ctx, final ZipFile zipInputFile,
            final String packageName) throws BackupException {
        // Returns false when the zip has no APK for this package, for example a system app that
        // was never stored.
        final String apkName = packageName + DEFAULT_APK_FILE_EXTENSION;
        final ZipEntry appEntry = zipInputFile.getEntry(apkName);
        // sanity check
        if (appEntry == null) {
            return false;
        }

        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = zipInputFile.getInputStream(appEntry);
            // The temp file is removed only when the VM exits, so the installer can still read it
            // after this method returns.
            final File apkFile = File.createTempFile("app-", DEFAULT_APK_FILE_EXTENSION);
            apkFile.deleteOnExit();

            os = new FileOutputStream(apkFile);
            final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            // Closed before the installer starts, so the file is complete. The finally block
            // closes it again, which FileOutputStream allows.
            os.close();

            try {
                // The URI path is the temp file's path, appended to the provider's base URI.
                final Uri apkFileUri = LocalFileContentProvider.CONTENT_URI.buildUpon().path(apkFile.getPath()).build();
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
                // NEW_TASK is needed because ctx may not be an Activity context; the installer
                // reads the private copy through the granted content URI.
                i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(i);
            } catch (final ActivityNotFoundException e) {
                e.printStackTrace();
                // Turned into an IOException so it leaves this method as a BackupIOException
                // through the catch below.
                throw new IOException(e.getMessage());
            }
        } catch (final ZipException e) {
            // ZipException is a subclass of IOException, so it must be caught first to be reported
            // as a format error.
            throw new BackupFileFormatException(e);
        } catch (final IOException e) {
            throw new BackupIOException(e);
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (final IOException e) {
            }
            try {
                if (is != null)
                    is.close();
            } catch (final IOException e) {
            }
        }

        return true;
    }

    /**
     * Restores a single application from the backup {@code backupName}. Copy protected applications, or all
     * applications when installing from unknown sources is not allowed, are searched in the market instead.
     * 
     * @param ctx the application context
     * @param backupName the name of the backup containing the application binary
     * @param appInfo the application to be restored
     */
    public static void restoreApplication(final Context ctx, final String backupName, final BackupAppInfo appInfo) {
        // Copy-protected apps, and every app when unknown sources are off, go to the market
        // search. Otherwise the APK is read from the backup zip.
        if (appInfo.isCopyProtected || !isInstallNonMarketAppsAllowed(ctx)) {
            searchMarket(ctx, appInfo.packageName);
        } else {
            if (isInstallNonMarketAppsAllowed(ctx)) {
                try {
                    final File backupFile = BackupFile.getBackupFile(ctx, backupName, true);
                    final ZipFile zipFile = new ZipFile(backupFile);
                    try {
                        // NOTE: this method returns true as soon as the package installer activity has been
                        // started, not when the installation has finished
                        if (!ApplicationsHandler.restoreApplicationBinary(ctx, zipFile, appInfo.packageName)) {
                            // A missing APK is turned into an exception so the user sees the same
                            // failure dialog as for I/O errors.
                            throw new IOException(appInfo.packageName);
                        }
                    } finally {
                        zipFile.close();
                    }
                } catch (final Exception e) {
                    // Every failure ends in this dialog rather than propagating. An AlertDialog
                    // needs a context that can host a window, such as an Activity.
                    new AlertDialog.Builder(ctx).setTitle(R.string.libbackup_dlg_restore_apps_title)
                            .setMessage(R.string.libbackup_txt_restore_app_failed)
                            .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).show();
                }
            }
        }
    }

    /**
     * Start Google Play Store and search for the package
     * 
     * @param ctx Context
     * @param packageName Package name of the Android application
     */
    private static void searchMarket(final Context ctx, final String packageName) {
        try {
            final Intent googlePlay = new Intent(Intent.ACTION_VIEW);
            // Searches by exact package name and lets the user pick a handler through a chooser.
            // With no handler installed, the dialog below is shown instead.
            googlePlay.setData(Uri.parse("market://search?q=pname:" + packageName));

            ctx.startActivity(Intent.createChooser(googlePlay, ctx.getResources().getString(
                    R.string.libbackup_dlg_restore_apps_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (final ActivityNotFoundException e) {
            new AlertDialog.Builder(ctx).setTitle(R.string.libbackup_dlg_restore_apps_title)
                    .setMessage(R.string.libbackup_txt_restore_no_market)
                    .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).show();
        }
    }

    /**
     * Returns null when the list holds no instance of exactly this class, since subclasses do not
     * match, or when the zip has no entry for this handler. If several match, the last one wins.
     */
    public static BackupAppInfo[] getApplicationInfos(final Context ctx, final ArrayList<BackupHandler> backupHandlers,
            final String backupName) throws BackupException {

        Log.i(LOG_TAG, "Get applications info...");

        ApplicationsHandler ah = null;
        for (final BackupHandler bh : backupHandlers) {
            if (bh.getClass().equals(ApplicationsHandler.class)) {
                ah = (ApplicationsHandler) bh;
            }
        }

        // backup handler does not use applications handler
        if (ah == null) {
            // Returns early without touching the backup file.
            return null;
        }

        final File backupFile = BackupFile.getBackupFile(ctx, backupName, true);

        BackupAppInfo[] infos = null;
        try {
            infos = ApplicationsHandler.restoreApplicationInfos(backupFile, ah);
            Log.i(LOG_TAG, "Application info restore succeded");
        } catch (final IOException e1) {
            throw new BackupIOException(e1);
        }

        return infos;
    }

    /**
     * The handler's entry starts with a raw int32 version, not a tagged field, which must equal
     * getVersion; a mismatch throws BackupHandlerVersionException.
     */
    private static BackupAppInfo[] restoreApplicationInfos(final File backupFile, final ApplicationsHandler handler)
            throws BackupException, IOException {
        ZipFile file = null;

        try {
            file = new ZipFile(backupFile);
            final String handlerName = handler.getName();
            Log.i(LOG_TAG, "Restoring applications handler backup...");
            final ZipEntry entry = file.getEntry(handlerName);
            if (entry == null) {
                Log.i(LOG_TAG, "Skipping backup handler: " + handlerName);
                return null;
            }
            CodedInputStream inStream = CodedInputStream.newInstance(file.getInputStream(entry));
            Log.i(LOG_TAG, "Invoking backup handler: " + handlerName);
            int handlerVersionFromStream = inStream.readInt32();
            int handlerVersion = handler.getVersion();
            if (handlerVersion != handlerVersionFromStream)
                throw new BackupHandlerVersionException(handlerName, handlerVersionFromStream, handlerVersion);
            // A fresh stream is opened from the start of the entry and the version is read again,
            // so restoreApplicationsList starts right after the version varint.
            inStream = CodedInputStream.newInstance(file.getInputStream(entry));

            try {
                handlerVersionFromStream = inStream.readInt32();
                handlerVersion = handler.getVersion();
                if (handlerVersion != handlerVersionFromStream)
                    throw new BackupHandlerVersionException(handlerName, handlerVersionFromStream, handlerVersion);
                return handler.restoreApplicationsList(inStream);
            } catch (final BackupException e) {
                // Adds the handler name to the exception's path before rethrowing it.
                e.addPathInfo(handlerName);
                throw e;
            }
        } finally {
            // Errors while closing are ignored, so they never replace the returned infos or a
            // thrown exception.
            try {
                if (file != null)
                    file.close();
            } catch (final Exception e) {

            }
        }

    }

    @Override
    public void backup(final CodedOutputStream out, final ProgressHandler progressHandler) throws BackupException {
        // Writes only the app records; APK binaries are written through backupApplicationBinaries.
        ApplicationsHandler.backupApplicationInfo(mContext, out, progressHandler);
    }

    /**
     * Supplies the package manager during backup and this app's own package name during parsing.
     */
    private final Context mContext;

    public ApplicationsHandler(final Context ctx) {
        mContext = ctx;
    }

    @Override
    public String getLocalizedName() {
        return Helper.getLocalizedName(this, mContext);
    }

    @Override
    public int getNameResId() {
        return R.string.libbackup_handler_applications;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getVersion() {
        // Compared with the leading int32 of the entry in restoreApplicationInfos.
        return 0;
    }

    @Override
    public boolean isBackupSupported() throws BackupException {
        return true;
    }

    @Override
    public boolean isRestoreSupported() throws BackupException {
        return true;
    }

    /**
     * Nothing needs preparing; installing happens per app through restoreApplication.
     */
    @Override
    public void prepareRestore(final ProgressHandler progressHandler) throws BackupException {
    }

    /**
     * Parses the records written by backupApplicationInfo. The first tag must be the app count,
     * and each record is read until FIELD_EOL or the end of the stream. The id is the index in
     * backup order, so kept apps can have gaps: if app 0 is a system app, the result holds ids 1
     * and 2.
     */
    public BackupAppInfo[] restoreApplicationsList(final CodedInputStream codedInputStream) throws BackupException {

        BackupAppInfo[] result = null;
        try {
            final String packageName = mContext.getPackageName();
            int tag = codedInputStream.readTag();
            int field = WireFormat.getTagFieldNumber(tag);
            // Anything other than the count tag first means the stream is not in this format.
            if (field != FIELD_COUNT_APPS)
                throw new BackupFileFormatException("Unexpected field tag!");

            final int appsInBackup = codedInputStream.readInt32();
            final ArrayList<BackupAppInfo> backupApps = new ArrayList<BackupAppInfo>();

            for (int i = 0; i < appsInBackup; ++i) {
                final BackupAppInfo app = new BackupAppInfo();
                app.id = i;
                // Reset so the previous record's FIELD_EOL does not end this record's loop at
                // once.
                field = 0;
                while (!codedInputStream.isAtEnd() && field != FIELD_EOL) {
                    tag = codedInputStream.readTag();
                    field = WireFormat.getTagFieldNumber(tag);
                    switch (field) {
                    case FIELD_APP_PACKAGENAME:
                        app.packageName = codedInputStream.readString();
                        break;
                    case FIELD_APP_NAME:
                        app.name = codedInputStream.readString();
                        break;
                    case FIELD_APP_LABEL:
                        app.label = codedInputStream.readString();
                        break;
                    case FIELD_APP_DESCRIPTION:
                        app.description = codedInputStream.readString();
                        break;
                    case FIELD_APP_FLAGS:
                        app.flags = codedInputStream.readInt32();
                        break;
                    case FIELD_APP_VERSION_CODE:
                        app.versionCode = codedInputStream.readInt32();
                        break;
                    case FIELD_APP_VERSION_NAME:
                        app.versionName = codedInputStream.readString();
                        break;
                    case FIELD_APP_ICON:
                        app.icon = codedInputStream.readBytes().toByteArray();
                        break;
                    case FIELD_APP_IS_COPY_PROTECTED:
                        app.isCopyProtected = codedInputStream.readBool();
                        break;
                    // FIELD_EOL has no payload, so nothing is read; the while condition then ends
                    // the record.
                    case FIELD_EOL:
                        break;
                    default:
                        Log.w(LOG_TAG, "Unexpected field tag: " + String.valueOf(field));
                        // skipField uses the wire type inside the tag to step over an unknown
                        // field's value.
                        codedInputStream.skipField(tag);
                        break;
                    }
                }

                /**
                 * exclude system or self-app from being restored
                 */
                final boolean isSystemApp = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                final boolean isSelf = TextUtils.equals(app.packageName, packageName);
                if (!isSystemApp && !isSelf) {
                    backupApps.add(app);
                }
            }
            // Gives an empty array when the count is 0 or every app was filtered out.
            result = backupApps.toArray(new BackupAppInfo[backupApps.size()]);
        } catch (final IOException e) {
            throw new BackupIOException(e);
        }

        return result;
    }

    @Override
    public RestoreResult restore(final CodedInputStream codedInputStream, final ProgressHandler progressHandler)
            throws BackupException {
        // Reads nothing and returns null; app lists are read through getApplicationInfos.
        return null;
    }

    /**
     * Does not read the stream.
     */
    @Override
    public void verify(final CodedInputStream codedInputStream, final ProgressHandler progressHandler)
            throws BackupException {

    }

}
