package com.obtazo.android.backup.interfaces;

import android.content.Context;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.exception.BackupException;

/**
 * Contract for a component that writes its data into a backup stream and reads it back. Expected
 * order is isBackupSupported then backup, and verify or prepareRestore then restore.
 */
public interface BackupHandler {
    /**
     * Marker type with no members. Each handler returns its own result object from restore.
     */
    public interface RestoreResult {
    }

    /**
     * Checks if backup/restore functionality is supported by this device for this handler.
     * Handlers may use this information for checking if backup/restore functionality is supported.
     * Call is done before general backup or restore starts. This method call is for information
     * only. Handler should indicate it's own negative result for starting backup or restore of
     * this handler.
     */
    boolean isBackupSupported() throws BackupException;

    /**
     * Restore counterpart of isBackupSupported. The service uses both checks to build its backup
     * and restore handler lists.
     */
    boolean isRestoreSupported() throws BackupException;

    /**
     * Gets this backup handlers name.
     * Implementation should forward call to its sub-handlers to get the real
     * handler in use when handling the backup/restore process. Backups are
     * likely to be marked by default handler name in order to have backups
     * working restored with another implementation of a handler.
     *
     * @return name of this handler
     */
    String getName();

    /**
     * String resource id that Helper.getLocalizedName resolves.
     */
    int getNameResId();

    String getLocalizedName();

    /**
     * Gets this backup handlers version.
     * Value is bigger the newer this handler version is.
     *
     * @return version
     */
    int getVersion();

    /**
     * Prepares for restore operation.
     * <p/>
     * Everything should be ready for all backups that are supported from this handler.
     * Time to check other necessity requirements.
     *
     * @param progress handler
     * @throws BackupException
     */
    void prepareRestore(ProgressHandler progress) throws BackupException;

    /**
     * Performs a backup import.
     * <p/>
     * This method is only called if either verify returned <code>true</code> for its
     * equivalent backup file stream or {@link #prepareRestore(com.obtazo.android.backup.interfaces.ProgressHandler)}
     * could be called successfully.
     *
     * @param in       stream to read (and potentially decrypts) backup file, either represent the backup
     *                 file or the relevant part of it.
     * @param progress handler
     * @return the result used during restore handling
     */
    RestoreResult restore(CodedInputStream in, ProgressHandler progress)
            throws BackupException;

    /**
     * Performs a backup export.
     * <p/>
     * Before this method, {@link #isBackupSupported()} should be called to determine
     * if backup is supported.
     *
     * @param out      stream to write the backup to
     * @param progress handler
     */
    void backup(CodedOutputStream out, ProgressHandler progress)
            throws BackupException;

    /**
     * Verifies an backup file.
     * <p/>
     * This method is called before backup imports, i.e. any preparations reqired for {@link #restore(com.google.protobuf.CodedInputStream, com.obtazo.android.backup.interfaces.ProgressHandler)}
     * method are supposed to work reasonable fine now. This is the last chance to interrupt a restore
     * before first data write.
     *
     * @param in       stream to read (and potentially decrypts) backup file
     * @param progress handler
     */
    void verify(CodedInputStream in, ProgressHandler progress)
            throws BackupException;

    /**
     * Shared implementation of getLocalizedName. The resource lookup throws if the id is not a
     * valid string resource.
     */
    public static class Helper {
        public static String getLocalizedName(BackupHandler handler, Context context) {
            return context.getResources().getString(handler.getNameResId());
        }
    }
}
