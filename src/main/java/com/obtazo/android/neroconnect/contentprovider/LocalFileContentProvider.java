/*
 * A read-only content provider that hands out file descriptors for device files. The path of a
 * content URI under CONTENT_URI is used directly as an absolute file path. For example, a URI
 * whose path is /sdcard/a.jpg opens /sdcard/a.jpg. The query, insert, update, delete and getType
 * calls all throw UnsupportedOperationException, so openFile is the only working entry point.
 */
package com.obtazo.android.neroconnect.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.logging.Logger;

public class LocalFileContentProvider extends ContentProvider {

    private static final Logger log = Logger
            .getLogger(LocalFileContentProvider.class.getSimpleName());
    /**
     * The authority is the fully qualified class name, so manifest registration must use that same
     * name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + LocalFileContentProvider.class.getName());

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        // There is no state to set up, so returning true reports a successful load.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Used only in the warning message.
        String absPath = "file://" + uri.getPath();
        File f = new File(uri.getPath());
        ParcelFileDescriptor ret = null;
        try {
            // The requested mode is ignored, so the descriptor is read-only even when a caller
            // asks for write access.
            ret = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            log.warning("Error finding: " + absPath + "\n" + e.toString());
            throw e;
        }
        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

}
