/*
 * Contract for writing the cursor's current row, for a given table Uri, to the backup stream.
 */
package com.obtazo.android.backup.handler.rows;

import android.database.Cursor;
import android.net.Uri;

import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.exception.BackupException;

public interface RowBackuper {

    public void backupRow(Cursor c, Uri tableUri, CodedOutputStream output) throws BackupException;
}
