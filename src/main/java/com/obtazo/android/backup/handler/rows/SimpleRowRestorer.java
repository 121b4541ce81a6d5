/*
 * Rebuilds one backed-up database row from the stream and inserts it through a ContentResolver.
 * restoreRow reads a "dbRow" marker, a column count, then name, type and value entries, and keeps
 * only columns in the configured set. A null array means no filter and an empty array filters out
 * everything. The insert goes through restoreRowValues, which subclasses override to write rows a
 * different way. getColumn and getColumnLength give subclasses access to the configured column
 * order.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.obtazo.android.backup.exception.BackupDatabaseWriteException;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupFileFormatException;

import java.io.IOException;
import java.util.HashSet;

public class SimpleRowRestorer implements RowRestorer {
    private final String[] mColumns;
    /**
     * Column filter built from mColumns; null means keep every column, and empty means nothing is
     * written.
     */
    private final HashSet<String> mColumnsSet;

    public SimpleRowRestorer(String[] columns) {
        mColumns = columns;
        if (columns != null) {
            mColumnsSet = new HashSet<String>();
            if (columns.length > 0) {
                for (String s : columns)
                    mColumnsSet.add(s);
            }
        } else mColumnsSet = null;
    }

    @Override
    public String restoreRow(ContentResolver cr, Uri uri, CodedInputStream in) throws BackupException {
        // Values are collected for the whole row before any write, so a read failure partway
        // through leaves the database untouched.
        final ContentValues cv = new ContentValues();

        String id = null;
        try {
            String marker = in.readString();
            if (!marker.equals("dbRow"))
                throw new BackupFileFormatException("Mismatching row marker for " + uri.toString());
            int len = in.readInt32();
            for (int x = 0; x < len; x++) {
                String name = in.readString();
                String type = in.readString();

                // A filtered column's value is still read below, so the stream stays aligned with
                // the next entry.
                boolean isFiltered = mColumnsSet != null && !mColumnsSet.contains(name);

                if (type.equals("null")) {
                    if (!isFiltered)
                        cv.putNull(name);
                } else if (type.equals("blob")) {
                    ByteString bs = in.readBytes();
                    if (!isFiltered)
                        cv.put(name, bs.toByteArray());
                } else {
                    String value = in.readString();
                    if (!isFiltered)
                        cv.put(name, value);
                    // The backed-up _id is captured only from string-typed entries, and even when
                    // _id itself is filtered out.
                    if (name.equals("_id"))
                        id = value;
                }
            }
        } catch (IOException e) {
            // Stream read errors are reported as a write failure for this uri.
            throw new BackupDatabaseWriteException(uri, e);
        }

        // The row has already been consumed from the stream, so skipping here keeps later rows
        // readable.
        if (mColumnsSet != null && mColumnsSet.size() == 0) {
            // Filter gives empty table. Nothing to write.
            return null;
        }

        Uri newUri = restoreRowValues(cr, uri, cv);
        if (newUri != null) {
            String newUriString = newUri.getLastPathSegment();
            // If the provider returns an id of "-1", the original _id from the backup is returned
            // instead. For example, an insert Uri ending in /-1 for a row backed up with _id 42
            // yields "42".
            if (newUriString.equals("-1"))
                newUriString = id;
            return newUriString;
        }
        return null;
    }

    /**
     * Default write path: a plain insert. Provider rejections surface as the three caught
     * exceptions, each wrapped as BackupDatabaseWriteException.
     */
    public Uri restoreRowValues(ContentResolver cr, Uri uri, ContentValues cv) throws BackupException {
        try {
            Uri newUri = cr.insert(uri, cv);
            if (newUri == null || newUri.getLastPathSegment().equals("-1")) {
                log.warning("Insert row for " + uri + " returned unexpected Uri: " + newUri);
            }
            return newUri;
        } catch (IllegalArgumentException e) {
            throw new BackupDatabaseWriteException(uri, e);
        } catch (SQLiteException e) {
            throw new BackupDatabaseWriteException(uri, e);
        } catch (UnsupportedOperationException e) {
            throw new BackupDatabaseWriteException(uri, e);
        }
    }

    protected String getColumn(int i) {
        if (mColumns.length <= i)
            return null;
        return mColumns[i];
    }

    protected int getColumnLength() {
        return mColumns.length;
    }

}
