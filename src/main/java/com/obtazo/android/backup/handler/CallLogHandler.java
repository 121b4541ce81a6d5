/*
 * Backs up, verifies and restores the system call log table through DatabasesHandlerUtils. Unlike
 * the calendar handler, it has no per-row handlers and no column list: it passes null for both, so
 * every row is treated in one uniform way. Backup and restore are always reported as supported.
 * Restore clears the table first and then inserts the backed-up rows, and prepareRestore does
 * nothing.
 */
package com.obtazo.android.backup.handler;

import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;

public class CallLogHandler implements BackupHandler
{
    public static final String NAME = "CallLog"; 

    protected final Context mContext;

    public CallLogHandler(Context context)
    {
        mContext = context;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getLocalizedName()
    {
        return Helper.getLocalizedName(this, mContext);
    }

    @Override
    public int getNameResId() {
        return R.string.libbackup_handler_calllog;
    }

    @Override
    public int getVersion()
    {
        return 0;
    }

    @Override
    public boolean isBackupSupported() throws BackupException
    {
        return true;
    }

    @Override
    public boolean isRestoreSupported() throws BackupException 
    {
        return true;
    }

    @Override
    public void backup(CodedOutputStream out, ProgressHandler progress) throws BackupException 
    {
        DatabasesHandlerUtils.backup(mContext, mUri, null, out, progress, getLocalizedName());
    }

    @Override
    public void prepareRestore(ProgressHandler progress) throws BackupException 
    {
    }

    @Override
    public RestoreResult restore(CodedInputStream in, ProgressHandler progress)
        throws BackupException 
    {
        // The table is emptied before rows are inserted, so a restore replaces the call log
        // instead of adding to it.
        DatabasesHandlerUtils.clearDatabases(mContext, mUri, null, progress, getLocalizedName());
        DatabasesHandlerUtils.restore(mContext, mUri, mColumns, null, null, in, progress,
            getLocalizedName());
        return null;
    }

    @Override
    public void verify(CodedInputStream in, ProgressHandler progress) throws BackupException 
    {
        DatabasesHandlerUtils.verify(mContext, mUri, null, in, progress, getLocalizedName());
    }

    protected final static Uri mUri = CallLog.Calls.CONTENT_URI;
    /**
     * A null column list is what restore hands to DatabasesHandlerUtils, instead of naming
     * specific columns.
     */
    protected final String[] mColumns = null;
}
