/*
 * Parses a backed-up row the same way the restorer does, without writing anything. It checks the
 * "dbRow" marker, reads every entry, and keeps only the columns in the filter set. The collected
 * values go to verifyRowValues, whose default accepts every row. Subclasses override it to inspect
 * the values.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupFileFormatException;
import com.obtazo.android.backup.exception.BackupVerifyFailedException;

import java.io.IOException;
import java.util.HashSet;

public class SimpleRowVerifier implements RowVerifier {
    private final String[] mColumns;
    /**
     * Null means no filtering. An empty array yields an empty set, which drops every column from
     * the values passed on.
     */
    private final HashSet<String> mColumnsSet;

    public SimpleRowVerifier(String[] columns) {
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
    public boolean verifyRow(Context context, Uri uri, CodedInputStream in) throws BackupException {
        final ContentValues cv;
        try {
            String marker = in.readString();
            if (!marker.equals("dbRow"))
                throw new BackupFileFormatException("Mismatching row marker for " + uri.toString());
            int len = in.readInt32();
            cv = new ContentValues();
            for (int x = 0; x < len; x++) {
                String name = in.readString();
                String type = in.readString();

                // Filtered values are still read, so the stream position stays correct for the
                // next column and the next row.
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
                }
            }
        } catch (IOException e) {
            // Stream read errors during verification are reported as BackupVerifyFailedException
            // rather than a write error.
            e.getStackTrace();
            throw new BackupVerifyFailedException(e);
        }
        return verifyRowValues(context, uri, cv);
    }

    /**
     * Default check that accepts any parsed row; the return value becomes verifyRow's result.
     */
    public boolean verifyRowValues(Context context, Uri uri, ContentValues cv) throws BackupException {
        return true;
    }

}
