/*
 * Contract for deleting table rows by Uri. It also answers which column indexes rows, whether bulk
 * removal is supported and whether removal is a no-op.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.Context;
import android.net.Uri;

import com.obtazo.android.backup.exception.BackupException;

public interface RowRemover {
    public boolean supportsBulkRemove(Context context, Uri tableUri) throws BackupException;

    public void removeRow(Context context, Uri tableUri) throws BackupException;

    public String getIndexColumnName(Uri tableUri) throws BackupException;

    public boolean isNOP(Uri tableUri) throws BackupException;
}
