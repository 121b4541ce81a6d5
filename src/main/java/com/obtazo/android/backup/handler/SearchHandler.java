/*
 * Backs up the browser's saved searches by handing each operation to DatabasesHandlerUtils for the
 * single Browser.SEARCHES_URI table. Backup and verify pass no row helper (null). Restore first
 * clears the table and then restores rows, naming the date, search and url columns. The handler
 * reports backup as supported and restore as not supported, and restore returns no RestoreResult.
 */
package com.obtazo.android.backup.handler;

import android.content.Context;
import android.net.Uri;
import android.provider.Browser;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.DatabasesHandlerUtils;

public class SearchHandler implements BackupHandler {

    protected static final Uri mUri = Browser.SEARCHES_URI;
    /**
     * Column names passed only to DatabasesHandlerUtils.restore; backup, clearing and verify
     * receive no column list.
     */
    protected final String[] mColumns = {
            "date",
            "search",
            "url"
    };

    protected final Context mContext;

    /**
     * Fixed identifier returned by getName, separate from the display name that getNameResId
     * points to.
     */
    public final static String NAME = "Search";

    public SearchHandler(Context context) {
        mContext = context;
    }

    @Override
    public String getLocalizedName() {
        return BackupHandler.Helper.getLocalizedName(this, mContext);
    }

    @Override
    public int getNameResId() {
        return R.string.libbackup_handler_search;
    }

    @Override
    public void backup(CodedOutputStream output, ProgressHandler ph) throws BackupException {

        DatabasesHandlerUtils.backup(mContext, mUri, null, output, ph, getLocalizedName());
    }

    @Override
    public RestoreResult restore(CodedInputStream input, ProgressHandler ph) throws BackupException {

        // Clearing is called before restoring, with the same Uri and localized name for progress
        // reporting.
        DatabasesHandlerUtils.clearDatabases(mContext, mUri, null, ph, getLocalizedName());
        DatabasesHandlerUtils.restore(mContext, mUri, mColumns, null, null, input, ph, getLocalizedName());
        // Callers always get null here rather than a RestoreResult object.
        return null;
    }

    @Override
    public void verify(CodedInputStream input, ProgressHandler ph) throws BackupException {

        DatabasesHandlerUtils.verify(mContext, mUri, null, input, ph, getLocalizedName());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public boolean isBackupSupported() throws BackupException {
        return true;
    }

    @Override
    public void prepareRestore(ProgressHandler ph) throws BackupException {
        // nothing to do here
    }

    @Override
    public boolean isRestoreSupported() throws BackupException {
        return false;
    }

}
