/*
 * Contract for reading one saved row from the stream and reporting, as a boolean, whether it
 * checks out against the given table.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.Context;
import android.net.Uri;

import com.google.protobuf.CodedInputStream;
import com.obtazo.android.backup.exception.BackupException;

public interface RowVerifier {

    public boolean verifyRow(Context context, Uri tableUri, CodedInputStream input) throws BackupException;
}
