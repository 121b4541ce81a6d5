/*
 * Row remover that forwards removal, index-column lookup, bulk-removal support and NOP checks to
 * the remover registered for the matching table Uri. Each add registers the table Uri and a "#"
 * pattern for its numeric row Uris, both pointing at the same remover. A table and its single rows
 * therefore resolve to one delegate. Lookups go through DelegatingRowHelper and throw
 * BackupInternalError when no entry matches.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.Context;
import android.net.Uri;

import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupInternalError;

import java.util.Vector;

public class DelegatingRowRemover implements RowRemover {

    private Vector<RowRemover> mRemover = new Vector<RowRemover>();
    private DelegatingRowHelper mHelper = new DelegatingRowHelper();

    @Override
    public void removeRow(Context context, Uri tableUri) throws BackupException {
        int index = mHelper.getIndex(tableUri);

        // Each forwarding method applies the same lookup and fails the same way when the Uri is
        // unknown or its slot is null.
        if ((index == -1) || ((mRemover.get(index)) == null)) {
            throw new BackupInternalError("Cand find row handler for Uri " + tableUri.toString());
        }
        mRemover.get(index).removeRow(context, tableUri);
    }

    @Override
    public String getIndexColumnName(Uri tableUri) throws BackupException {
        int index = mHelper.getIndex(tableUri);

        if ((index == -1) || ((mRemover.get(index)) == null)) {
            throw new BackupInternalError("Cand find row handler for Uri " + tableUri.toString());
        }
        return mRemover.get(index).getIndexColumnName(tableUri);
    }

    @Override
    public boolean supportsBulkRemove(Context context, Uri tableUri) throws BackupException {
        int index = mHelper.getIndex(tableUri);
        if (index != -1 && index > mRemover.size()) {
            throw new BackupInternalError("Invalid index for row " + tableUri.toString() + " for bulk remove");
        }
        if ((index == -1) || ((mRemover.get(index)) == null)) {
            throw new BackupInternalError("Cand find row handler for Uri " + tableUri.toString());
        }
        return mRemover.get(index).supportsBulkRemove(context, tableUri);
    }

    public void add(Uri tableUri, RowRemover remover) {
        addPatternUri(Uri.withAppendedPath(tableUri, "#"), remover);
        addPatternUri(tableUri, remover);
    }

    protected void addPatternUri(Uri tableUri, RowRemover remover) {
        // Each entry gets its own slot. If the Uri already matches an earlier entry, that slot's
        // remover is replaced instead of a new slot being added.
        int pos = mHelper.getIndex(tableUri);
        if (pos == -1) {
            mHelper.addIndex(tableUri, mRemover.size());
            pos = mRemover.size();
            mRemover.add(remover);
        } else {
            mRemover.set(pos, remover);
        }
    }

    @Override
    public boolean isNOP(Uri tableUri) throws BackupException {
        int index = mHelper.getIndex(tableUri);

        if ((index == -1) || ((mRemover.get(index)) == null)) {
            throw new BackupInternalError("Cand find row handler for Uri " + tableUri.toString());
        }
        return mRemover.get(index).isNOP(tableUri);
    }
}
