/*
 * Row restorer that passes no column list to SimpleRowRestorer and overrides restoreRowValues to
 * return null without touching the ContentResolver.
 */
package com.obtazo.android.backup.handler.rows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.obtazo.android.backup.exception.BackupException;

/**
 * this class does nothing
 */
public class NopRowRestorer extends SimpleRowRestorer {


    public NopRowRestorer() {
        super(null);
    }

    @Override
    public Uri restoreRowValues(ContentResolver cr, Uri tableUri, ContentValues values) throws BackupException {
        return null;
    }
}
