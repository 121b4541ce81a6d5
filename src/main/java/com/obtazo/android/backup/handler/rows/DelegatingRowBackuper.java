package com.obtazo.android.backup.handler.rows;

import android.database.Cursor;
import android.net.Uri;

import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupInternalError;

import java.util.Vector;

public class DelegatingRowBackuper implements RowBackuper {

    private Vector<RowBackuper> mBackuper = new Vector<RowBackuper>();
    private DelegatingRowHelper mHelper = new DelegatingRowHelper();

    @Override
    public void backupRow(Cursor c, Uri tableUri, CodedOutputStream output) throws BackupException {
        int index = mHelper.getIndex(tableUri);

        // A Uri with no matching entry, or whose slot holds null, is an internal error rather than
        // a silently skipped row.
        if ((index == -1) || ((mBackuper.get(index)) == null)) {
            throw new BackupInternalError("Cand find row handler for Uri " + tableUri.toString());
        }
        mBackuper.get(index).backupRow(c, tableUri, output);
    }

    // the order of insert determines the order in the look up
    public void add(Uri tableUri, RowBackuper backuper) {
        // If the Uri already matches an earlier entry, that slot's backuper is replaced. Otherwise
        // the helper records the current list size as the new index, and the backuper is appended
        // at that position so the two stay aligned.
        int pos = mHelper.getIndex(tableUri);

        if (pos == -1) {
            mHelper.addIndex(tableUri, mBackuper.size());
            pos = mBackuper.size();
        }

        if (pos == mBackuper.size()) {
            mBackuper.add(backuper);
        } else {
            mBackuper.set(pos, backuper);
        }
    }
}
