/*
 * Backs content provider tests with an in-memory SQLite database whose tables are made on demand.
 * Each call maps the Uri to a table name. When the last path segment is a number, it also maps to
 * a row selection on _id. query and insert first create the table and any missing columns; delete
 * and update on a table never made affect no rows.
 */
package com.obtazo.android.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * A content provider for tests over an in-memory SQLite database: the Uri path (without a trailing
 * row id) names the table, which is made, and widened, by the first insert of its columns.
 */
public class FakeProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, made anew in each onCreate.
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        List<String> seg = uri.getPathSegments();
        int n = seg.size();
        // Drops a trailing numeric id: /events/3 names table events, /a-b/c names a_b_c, and a
        // bare authority names root.
        if (n > 0 && TextUtils.isDigitsOnly(seg.get(n - 1))) n--;
        return n == 0 ? "root" : TextUtils.join("_", seg.subList(0, n)).replace('-', '_');
    }

    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last != null && TextUtils.isDigitsOnly(last)) {
            // /events/3 with the selection title=? becomes _id=3 AND (title=?); the parentheses
            // keep an OR in the selection from escaping the id test.
            String id = "_id=" + last;
            return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
        }
        return selection;
    }

    private boolean exists(String table) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** Makes the table, and each named column it lacks. */
    private void ensure(String table, Iterable<String> columns) {
        // A new table starts with only _id; other columns are added as they are first named.
        if (!exists(table)) db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        List<String> have = new java.util.ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) have.add(c.getString(1));
        c.close();
        for (String column : columns) {
            // Columns are added without a declared type, so values keep the type they were stored
            // with; adding to have means a name listed twice is added only once.
            if (!have.contains(column) && have.add(column)) db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String table = table(uri);
        // Projected columns are created too, so naming an unseen column returns nulls instead of
        // failing.
        ensure(table, projection != null ? java.util.Arrays.asList(projection) : new java.util.ArrayList<String>());
        // Rows come back in _id order unless a sort is given.
        return db.query(table, projection, where(uri, selection), args, null, null, sort != null ? sort : "_id");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ensure(table, values.keySet());
        long id = db.insertOrThrow(table, null, values);
        // The returned Uri is the insert Uri without its query, with the new row id appended.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        // A table never created has no rows, so this returns 0 instead of raising an SQLite error.
        return exists(table) ? db.delete(table, where(uri, selection), args) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        return exists(table) ? db.update(table, values, where(uri, selection), args) : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
