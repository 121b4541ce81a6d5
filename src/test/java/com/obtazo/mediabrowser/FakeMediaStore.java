/*
 * Content provider registered under the "media" authority in Robolectric's resolver, keeping its
 * rows in an in-memory SQLite table. add writes a 4-byte file and inserts a row with its path,
 * kind, uptime timestamp and size. query takes the kind from the second URI path segment and, for
 * any kind but "file", narrows the caller's selection to that kind. The write operations change
 * nothing.
 */
package com.obtazo.mediabrowser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test fixture: a "media" provider over one SQLite table of files (path, kind, time). The images,
 * video and audio tables give their kind's rows; the files table takes the caller's selection.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * onCreate runs before registration so the database exists when the first query arrives.
     */
    public static FakeMediaStore install() {
        FakeMediaStore store = new FakeMediaStore();
        store.onCreate();
        ShadowContentResolver.registerProviderInternal("media", store);
        return store;
    }

    /**
     * Writes a small file at path and lists it under kind ("images", "video" or "audio").
     */
    public File add(File file, String kind) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("kind", kind);
        // The uptime clock value is stored as the modification time.
        values.put("date_modified", SystemClock.uptimeMillis());
        // Four bytes, just written above.
        values.put("_size", file.length());
        db.insert("files", null, values);
        return file;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, discarded with the store.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, kind TEXT, date_modified INTEGER, _size INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = uri.getPathSegments().get(1);
        if (!"file".equals(kind)) {
            // With kind images and selection "x" this becomes kind = 'images' AND (x); a null
            // selection leaves only the kind test.
            selection = "kind = '" + kind + "'" + (selection == null ? "" : " AND (" + selection + ")");
        }
        // Selection arguments and sort order pass through unchanged.
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
