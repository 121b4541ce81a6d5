/*
 * Backs up, restores and verifies the browser bookmarks table by passing the bookmarks URI to the
 * shared DatabasesHandlerUtils routines. Restore runs clearDatabases and then restore on the same
 * URI.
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

public class BookmarksHandler implements BackupHandler {
    public static final String NAME = "Bookmarks";

    /**
     * One URI shared by backup, restore and verify, so all three work on the same table.
     */
    protected final static Uri mUri = Browser.BOOKMARKS_URI;

    /**
     * Passed only to restore; backup and verify get no column list.
     */
    protected final String[] mColumns = { Browser.BookmarkColumns.BOOKMARK, Browser.BookmarkColumns.CREATED,
            Browser.BookmarkColumns.DATE, Browser.BookmarkColumns.FAVICON, Browser.BookmarkColumns.TITLE,
            Browser.BookmarkColumns.URL, Browser.BookmarkColumns.VISITS };

    protected final Context mContext;

    public BookmarksHandler(final Context ctx) {
        mContext = ctx;
    }

    @Override
    public void backup(final CodedOutputStream out, final ProgressHandler progressHandler) throws BackupException {
        // The localized name is passed on to the shared routine along with the progress handler.
        final String name = getLocalizedName();
        DatabasesHandlerUtils.backup(mContext, mUri, null, out, progressHandler, name);
    }

    @Override
    public String getLocalizedName() {
        return Helper.getLocalizedName(this, mContext);
    }

    @Override
    public int getNameResId() {
        return R.string.libbackup_handler_bookmarks;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getVersion() {
        // Handler version 0.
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

    @Override
    public void prepareRestore(final ProgressHandler progressHandler) throws BackupException {
    }

    @Override
    public RestoreResult restore(final CodedInputStream in, final ProgressHandler progressHandler)
            throws BackupException {

        final String name = getLocalizedName();
        // clearDatabases is called before restore on the same URI, and only restore receives the
        // column list. Returns null, as no result object is produced.
        DatabasesHandlerUtils.clearDatabases(mContext, mUri, null, progressHandler, name);
        DatabasesHandlerUtils.restore(mContext, mUri, mColumns, null, null, in, progressHandler, name);
        return null;
    }

    @Override
    public void verify(final CodedInputStream in, final ProgressHandler progressHandler) throws BackupException {
        final String name = getLocalizedName();
        // Reads the stream through the shared verify routine, using the same URI as backup.
        DatabasesHandlerUtils.verify(mContext, mUri, null, in, progressHandler, name);
    }
}
