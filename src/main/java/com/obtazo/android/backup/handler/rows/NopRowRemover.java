/*
 * Row remover that deletes nothing and reports itself as a no-op through isNOP. It keeps
 * SimpleRowRemover's index column and its answer of no bulk removal.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.Context;
import android.net.Uri;

import com.obtazo.android.backup.exception.BackupException;

/**
 * this row remover does nothing
 */
public class NopRowRemover extends SimpleRowRemover {


    /**
     * The index column defaults to BaseColumns._ID, set by SimpleRowRemover.
     */
    public NopRowRemover() {
        super();
    }

    public NopRowRemover(String indexColumnName) {
        super(indexColumnName);
    }

    @Override
    public void removeRow(Context context, Uri uri) throws BackupException {
        // nothing to remove
    }

    @Override
    public boolean isNOP(Uri uri) {
        return true;
    }
}
