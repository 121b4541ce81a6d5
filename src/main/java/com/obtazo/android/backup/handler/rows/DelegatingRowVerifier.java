/*
 * Row verifier that forwards each saved row to the verifier registered for its table Uri. It uses
 * DelegatingRowHelper's first-match lookup over a parallel mVerifier list and returns that
 * verifier's boolean unchanged.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.Context;
import android.net.Uri;

import com.google.protobuf.CodedInputStream;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupInternalError;

import java.util.Vector;

public class DelegatingRowVerifier implements RowVerifier {

    private Vector<RowVerifier> mVerifier = new Vector<RowVerifier>();
    private DelegatingRowHelper mHelper = new DelegatingRowHelper();

    @Override
    public boolean verifyRow(Context context, Uri tableUri, CodedInputStream input) throws BackupException {
        int index = mHelper.getIndex(tableUri);

        // An unknown Uri, or one whose slot holds null, is reported as BackupInternalError rather
        // than as a failed verification.
        if ((index == -1) || ((mVerifier.get(index)) == null)) {
            throw new BackupInternalError("Cand find row handler for Uri " + tableUri.toString());
        }
        return mVerifier.get(index).verifyRow(context, tableUri, input);
    }

    public void add(Uri tableUri, RowVerifier verifier) {
        int pos = mHelper.getIndex(tableUri);

        if (pos == -1) {
            mHelper.addIndex(tableUri, mVerifier.size());
            pos = mVerifier.size();
        }

        // A matched position replaces the existing verifier. A new entry has pos equal to the
        // size, so add(pos, …) appends it at the end.
        if (pos < mVerifier.size()) {
            mVerifier.set(pos, verifier);
        } else {
            mVerifier.add(pos, verifier);
        }
    }
}
