/*
 * Replaces the insert in SimpleRowRestorer with an update of an existing row. The row is addressed
 * by appending the value of the first configured column to the table uri. Parsing and filtering
 * are inherited unchanged.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.obtazo.android.backup.exception.BackupDatabaseWriteException;
import com.obtazo.android.backup.exception.BackupException;

public class SimpleRowUpdater extends SimpleRowRestorer {

    public SimpleRowUpdater(String[] columns) {
        super(columns);
    }

    @Override
    public Uri restoreRowValues(ContentResolver cr, Uri uri, ContentValues cv) throws BackupException {
        try {
            // The first configured column acts as the row key. For example, columns {"_id",
            // "title"} with _id "7" update content uri + "/7".
            final Uri rowUri = Uri.withAppendedPath(uri, cv.getAsString(getColumn(0)));
            // Anything other than exactly one changed row is turned into a
            // BackupDatabaseWriteException by the catch below.
            if (cr.update(rowUri, cv, null, null) != 1)
                throw new UnsupportedOperationException();
            return rowUri;
        } catch (IllegalArgumentException e) {
            throw new BackupDatabaseWriteException(uri, e);
        } catch (SQLiteException e) {
            throw new BackupDatabaseWriteException(uri, e);
        } catch (UnsupportedOperationException e) {
            throw new BackupDatabaseWriteException(uri, e);
        }
    }

}
