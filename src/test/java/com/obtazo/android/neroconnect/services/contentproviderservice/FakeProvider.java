package com.obtazo.android.neroconnect.services.contentproviderservice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: a content provider over one in-memory SQLite database. The first path segment
 * names the table (else the authority does), a numeric segment selects the row by _id, and the
 * named segments select the rows of one kind (or thread) as the platform providers do.
 */
public class FakeProvider extends ContentProvider {
    private static final Map<String, String> KINDS = new HashMap<String, String>();
    static {
        KINDS.put("phones", "mimetype = 'vnd.android.cursor.item/phone_v2'");
        KINDS.put("emails", "mimetype = 'vnd.android.cursor.item/email_v2'");
        KINDS.put("inbox", "type = 1");
        KINDS.put("sent", "type = 2");
        KINDS.put("outbox", "type = 4");
    }

    SQLiteDatabase db;

    /** The calls made, as "method arg"; each answers with a content uri, as a media scan does. */
    final List<String> calls = new CopyOnWriteArrayList<String>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** Puts the table of the uri into table[0] and returns the where clause, its values into args. */
    private String where(Uri uri, String selection, String[] table, List<String> args) {
        List<String> segments = uri.getPathSegments();
        table[0] = uri.getAuthority();
        StringBuilder where = new StringBuilder(TextUtils.isEmpty(selection) ? "1" : "(" + selection + ")");
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            if (TextUtils.isDigitsOnly(segment)) {
                where.append(" AND _id = ?");
                args.add(segment);
            } else if (KINDS.containsKey(segment)) {
                where.append(" AND ").append(KINDS.get(segment));
            } else if ("threadID".equals(segment) && i + 1 < segments.size()) {
                where.append(" AND thread_id = ?");
                args.add(segments.get(++i));
            } else if (i == 0) {
                table[0] = segment;
            } else {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] table = new String[1];
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, table, args);
        return db.query(table[0], projection, where, args.toArray(new String[0]), null, null, "_id");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] table = new String[1];
        where(uri, null, table, new ArrayList<String>());
        return ContentUris.withAppendedId(uri, db.insert(table[0], null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] table = new String[1];
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, table, args);
        return db.update(table[0], values, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] table = new String[1];
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, table, args);
        return db.delete(table[0], where, args.toArray(new String[0]));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        calls.add(method + " " + arg);
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + calls.size()));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
