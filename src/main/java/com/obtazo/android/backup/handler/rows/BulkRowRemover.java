/*
 * Row remover that keeps SimpleRowRemover's per-row delete through the content resolver but
 * reports bulk removal as supported for every Uri.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.Context;
import android.net.Uri;

import com.obtazo.android.backup.exception.BackupException;

/**
 * row remover that supports bulk removal
 */
public class BulkRowRemover extends SimpleRowRemover {


    @Override
    public boolean supportsBulkRemove(Context context, Uri uri) throws BackupException {
        return true;
    }
}
