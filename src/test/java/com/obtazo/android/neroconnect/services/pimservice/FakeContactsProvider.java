/*
 * Content provider under com.android.contacts, backed by an in-memory SQLite database, that serves
 * the raw-contact, data, entity, group and settings URIs. table() picks the table or view for a
 * URI, and where() adds the id from its path to the caller's selection. query, update and delete
 * pass through both; insert uses only table(). SQLite triggers keep the versions. An update to a
 * raw contact or group that leaves its version unchanged raises it by one. Every insert, update or
 * delete of a data row raises its raw contact's version, and deleting a raw contact removes its
 * data rows.
 */
package com.obtazo.android.neroconnect.services.pimservice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test fixture: a small ContactsContract provider over SQLite with raw contacts, their data rows,
 * the raw-contacts entity view, groups and settings. Changing a raw contact, one of its data rows
 * or a group raises its version; deleting a raw contact deletes its data rows.
 */
public class FakeContactsProvider extends ContentProvider {
    /**
     * Codes returned by MATCHER, one for each URI pattern registered below.
     */
    private static final int RAW = 1, RAW_ID = 2, RAW_DATA = 3, ENTITY = 4, DATA = 5, GROUPS = 6, GROUP_ID = 7, SETTINGS = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.contacts", "raw_contacts", RAW);
        MATCHER.addURI("com.android.contacts", "raw_contacts/#", RAW_ID);
        MATCHER.addURI("com.android.contacts", "raw_contacts/#/data", RAW_DATA);
        MATCHER.addURI("com.android.contacts", "raw_contact_entities", ENTITY);
        MATCHER.addURI("com.android.contacts", "data", DATA);
        MATCHER.addURI("com.android.contacts", "groups", GROUPS);
        MATCHER.addURI("com.android.contacts", "groups/#", GROUP_ID);
        MATCHER.addURI("com.android.contacts", "settings", SETTINGS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null factory gives an in-memory database, so each provider instance starts empty and
        // numbers its rows from 1.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, aggregation_mode INTEGER,"
                + " deleted INTEGER DEFAULT 0, times_contacted INTEGER, last_time_contacted INTEGER, starred INTEGER,"
                + " custom_ringtone TEXT, send_to_voicemail INTEGER, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER,"
                + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, account_name TEXT, account_type TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, mimetype TEXT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, is_primary INTEGER, is_super_primary INTEGER, data_version INTEGER, group_sourceid TEXT");
        // Appends data1 to data14 as TEXT and data15 as BLOB.
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        db.execSQL(data.append(")").toString());
        // One row for each pair of raw contact and data row. The LEFT JOIN keeps a raw contact
        // with no data as a single row with null data columns.
        db.execSQL("CREATE VIEW raw_contacts_entity AS SELECT r._id AS _id, d._id AS data_id, d.mimetype AS mimetype,"
                + " d.data1 AS data1 FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER,"
                + " deleted INTEGER DEFAULT 0, should_sync INTEGER, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                + " account_name TEXT, account_type TEXT, version INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER, should_sync INTEGER)");
        // The WHEN clause lets a caller that sets version itself keep its value. It also stops the
        // trigger's own update from firing it again, since that update changes version.
        db.execSQL("CREATE TRIGGER raw_version AFTER UPDATE ON raw_contacts WHEN new.version = old.version"
                + " BEGIN UPDATE raw_contacts SET version = old.version + 1 WHERE _id = new._id; END");
        db.execSQL("CREATE TRIGGER raw_delete AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END");
        for (String event : new String[] {"INSERT", "UPDATE", "DELETE"}) {
            // The DELETE trigger must read raw_contact_id from the old row, because a deleted row
            // has no new one.
            String row = event.equals("DELETE") ? "old" : "new";
            // Raising raw_contacts.version here also fires raw_version, but that trigger's WHEN
            // clause skips it because the version changed.
            db.execSQL("CREATE TRIGGER data_" + event + " AFTER " + event + " ON data BEGIN UPDATE raw_contacts SET version = version + 1"
                    + " WHERE _id = " + row + ".raw_contact_id; END");
        }
        // Same rule as raw_version, applied to groups.
        db.execSQL("CREATE TRIGGER group_version AFTER UPDATE ON groups WHEN new.version = old.version"
                + " BEGIN UPDATE groups SET version = old.version + 1 WHERE _id = new._id; END");
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW: case RAW_ID: return "raw_contacts";
            case RAW_DATA: case DATA: return "data";
            case ENTITY: return "raw_contacts_entity";
            case GROUPS: case GROUP_ID: return "groups";
            case SETTINGS: return "settings";
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static String where(Uri uri, String selection) {
        String own = null;
        switch (MATCHER.match(uri)) {
            case RAW_ID: case GROUP_ID: own = "_id=" + ContentUris.parseId(uri); break;
            // raw_contacts/5/data has the path segments [raw_contacts, 5, data], so index 1 holds
            // the raw contact id 5.
            case RAW_DATA: own = "raw_contact_id=" + Long.parseLong(uri.getPathSegments().get(1)); break;
            default: break;
        }
        if (own == null) return selection;
        // For example, the selection "deleted=0" on groups/3 becomes "(deleted=0) AND _id=3".
        return selection == null ? own : "(" + selection + ") AND " + own;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike where(), insert takes nothing from the path, so a data row gets its
        // raw_contact_id only from values.
        long id = db.insert(table(uri), null, values);
        // A failed insert (-1) gives null. Otherwise the query string is cleared before the id is
        // appended, so groups?x=1 with new row 4 gives groups/4.
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
