package com.obtazo.android.backup.handler.rows;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.obtazo.android.backup.exception.BackupDatabaseWriteException;
import com.obtazo.android.backup.exception.BackupException;

/**
 * this row remover deletes a row through the content resolver
 */
public class SimpleRowRemover implements RowRemover {

    /**
     * Defaults to BaseColumns._ID when no name is given.
     */
    private final String mIndexColumn;

    public SimpleRowRemover() {
        mIndexColumn = BaseColumns._ID;
    }

    public SimpleRowRemover(String indexColumnName) {
        mIndexColumn = indexColumnName;
    }

    @Override
    public void removeRow(Context context, Uri uri) throws BackupException {

        try {

            // When canRemove refuses, the method returns silently and nothing is deleted.
            if (!canRemove(uri)) {
                return;
            }

            // The selection and its arguments are null, so the URI alone selects what is deleted.
            context.getContentResolver().delete(uri, null, null);


        } catch (IllegalArgumentException e) {
            // Only these two runtime exceptions are wrapped. Any other exception propagates
            // unchanged.
            throw new BackupDatabaseWriteException(uri, e);
        } catch (UnsupportedOperationException e) {
            throw new BackupDatabaseWriteException(uri, e);
        }

    }

    /**
     * this is a hook for subclasses to be able to specify that some elements can not be deleted.
     *
     * If this method returns false, nothing happens when {@link #removeRow} is called.
     */
    public boolean canRemove(Uri uri) {
        // Returning false here makes removeRow return without deleting anything.
        return true;
    }

    @Override
    public String getIndexColumnName(Uri uri) throws BackupException {
        return mIndexColumn;
    }

    @Override
    public boolean isNOP(Uri uri) {
        return false;
    }

    @Override
    public boolean supportsBulkRemove(Context context, Uri tableUri) throws BackupException {
        // BulkRowRemover overrides this to report true.
        return false;
    }
}
