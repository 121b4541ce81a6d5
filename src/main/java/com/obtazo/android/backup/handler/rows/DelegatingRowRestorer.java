/*
 * Row restorer that forwards each saved row to the restorer registered for its table Uri. It uses
 * DelegatingRowHelper's first-match lookup over a parallel mRestorer list and returns that
 * restorer's result string unchanged.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.protobuf.CodedInputStream;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupInternalError;

import java.util.Vector;

public class DelegatingRowRestorer implements RowRestorer {

    private Vector<RowRestorer> mRestorer = new Vector<RowRestorer>();
    private DelegatingRowHelper mHelper = new DelegatingRowHelper();

    @Override
    public String restoreRow(ContentResolver cr, Uri tableUri, CodedInputStream input) throws BackupException {
        int index = mHelper.getIndex(tableUri);

        // An unknown Uri, or one whose slot holds null, stops the restore with BackupInternalError
        // instead of skipping the row.
        if ((index == -1) || ((mRestorer.get(index)) == null)) {
            throw new BackupInternalError("Cand find row handler for Uri " + tableUri.toString());
        }
        return mRestorer.get(index).restoreRow(cr, tableUri, input);
    }

    public void add(Uri tableUri, RowRestorer restorer) {
        // A Uri that matches an earlier entry replaces that restorer. A new Uri is indexed at the
        // current size and appended, keeping helper positions equal to list positions.
        int pos = mHelper.getIndex(tableUri);

        if (pos == -1) {
            mHelper.addIndex(tableUri, mRestorer.size());
            pos = mRestorer.size();
        }

        if (pos == mRestorer.size()) {
            mRestorer.add(restorer);
        } else {
            mRestorer.set(pos, restorer);
        }
    }
}
