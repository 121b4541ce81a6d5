/*
 * A content provider standing in for the media store. Tests register it under the media authority
 * and fill a static list of photo rows; queries build a MatrixCursor from those rows in the
 * requested column order, and deletes drop rows by path. Only the external images URI has rows, so
 * any other URI queries empty and deletes nothing. Insert, update and type lookup do nothing.
 */
package com.obtazo.android.kwiksync.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture: the media store ("media" provider) with the photos added by a test; answers
 * queries (all rows, or the row of one path) and deletes by path.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Static so the provider instance Robolectric creates and the test code share the rows; tests
     * clear it before adding their own.
     */
    static final List<Object[]> PHOTOS = new ArrayList<Object[]>();

    static void addPhoto(long id, String name, String path, long size) {
        // The row layout matches COLUMNS by index: id, name, path, size, then a fixed JPEG MIME
        // type.
        PHOTOS.add(new Object[]{id, name, path, size, "image/jpeg"});
    }

    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE};

    private static boolean isPhotos(Uri uri) {
        return uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : isPhotos(uri) ? PHOTOS : new ArrayList<Object[]>()) {
            // Any non-null selection is taken as a match of the path column against the first
            // argument; the selection text itself is not read.
            if (selection != null && !row[2].equals(args[0])) {
                continue;
            }
            Object[] values = new Object[projection.length];
            // Each requested column is looked up by name in COLUMNS, and a name not found stays
            // null, e.g. projection {DATA, "x"} gives {path, null}.
            for (int i = 0; i < projection.length; i++) {
                for (int j = 0; j < COLUMNS.length; j++) {
                    if (COLUMNS[j].equals(projection[i])) {
                        values[i] = row[j];
                    }
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int before = PHOTOS.size();
        // The removed count comes from the size before and after, e.g. one matching row of one
        // gives 1 - 0 = 1.
        PHOTOS.removeIf(row -> isPhotos(uri) && row[2].equals(args[0]));
        return before - PHOTOS.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
