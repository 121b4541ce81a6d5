/*
 * Writes one database row as untagged protobuf values. The layout is the "dbRow" marker, the
 * column count, then for each column its name, a type word and, unless the value is null, the
 * value itself. Example: _id=5 and body NULL give "dbRow", 2, "_id", "string", "5", "body",
 * "null". A value is read as text first, as a blob second and as text again third; if all three
 * fail, the column is written as null. Stream IOExceptions become BackupDatabaseReadException for
 * the table Uri.
 */
package com.obtazo.android.backup.handler.rows;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.exception.BackupDatabaseReadException;
import com.obtazo.android.backup.exception.BackupException;

import java.io.IOException;

public class SimpleRowBackuper implements RowBackuper {
    /**
     * Leads every row so a reader can tell row records apart in the stream.
     */
    public static final String ROW_MARKER = "dbRow";

    @Override
    public void backupRow(Cursor c, Uri uri, CodedOutputStream output) throws BackupException {
        try {
            output.writeStringNoTag(ROW_MARKER);
            int colCount = c.getColumnCount();
            // The count tells a reader how many name/type/value groups follow.
            output.writeInt32NoTag(colCount);

            for (int i = 0; i < colCount; i++) {
                backupRowValue(c, uri, i, output);
            }
        } catch (IOException e) {
            throw new BackupDatabaseReadException(uri, e);
        }
    }

    public void backupRowValue(Cursor c, Uri uri, int index, CodedOutputStream output) throws IOException, BackupException {
        output.writeStringNoTag(c.getColumnName(index));
        if (c.isNull(index)) {

            // A null writes only the type word, with no value field after it.
            output.writeStringNoTag("null");
        } else {
            try {
                // SQLite returns numbers as text here, so integers and floats are stored as
                // strings. A blob column may throw SQLiteException, which leads to the blob
                // attempt.
                String data = c.getString(index);
                output.writeStringNoTag("string");
                output.writeStringNoTag(data);
            } catch (SQLiteException e) {
                // if this fails, we read a blob

                try {
                    byte[] data = c.getBlob(index);
                    output.writeStringNoTag("blob");

                    // writeBytesNoTag adds a length prefix, so the binary data may contain any
                    // bytes.
                    output.writeBytesNoTag(ByteString.copyFrom(data));


                } catch (SQLiteException e2) {
                    // cover another strange error case
                    try {


                        // If this last text read also throws, the column is written as "null" with
                        // no value, the same layout as a real null.
                        String data = c.getString(index);
                        output.writeStringNoTag("string");
                        output.writeStringNoTag(data);
                    } catch (SQLiteException e3) {
                        // cover another strange error case
                        output.writeStringNoTag("null");
                    }
                }
            }
        }
    }
}
