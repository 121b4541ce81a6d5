/*
 * Serves files from local storage to other apps through content URIs, read-only. The URI's path is
 * taken as an absolute file path and opened as a file descriptor. Only openFile does work.
 * onCreate needs no setup, and every query, insert, update, delete and type lookup throws
 * UnsupportedOperationException.
 */
package com.obtazo.android.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.logging.Logger;

/**
 * Gives read-only access to local files through content:// URIs, e.g. for the system installer.
 * All other provider operations are unsupported.
 */
public class LocalFileContentProvider extends ContentProvider {
    private static final Logger log = Logger.getLogger(LocalFileContentProvider.class.getSimpleName());

    /**
     * Base URI of this provider; append an absolute file path to it to address a file.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.obtazo.android.backup.LocalFileContentProvider");

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        final URI uriTarget = URI.create("file://" + uri.getPath());
        final File file = new File(uriTarget);
        ParcelFileDescriptor parcel = null;
        try {
            // The mode argument is ignored, so callers get a read-only descriptor even when they
            // ask for write access.
            parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (final FileNotFoundException e) {
            // Logs the resolved target, then rethrows the same exception so the caller still sees
            // which file was missing.
            log.warning("Error finding: " + uriTarget + "\n" + e.toString());
            throw e;
        }
        return parcel;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(final Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
