/*
 * Contract for reading one saved row from the backup stream and writing it through a
 * ContentResolver into the given table. The returned string's meaning is left to implementations.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.protobuf.CodedInputStream;
import com.obtazo.android.backup.exception.BackupException;

import java.util.logging.Logger;

public interface RowRestorer {
    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger.
     */
    static Logger log = Logger.getLogger(RowRestorer.class.getSimpleName());

    public String restoreRow(ContentResolver cr, Uri tableUri, CodedInputStream input) throws BackupException;

}
