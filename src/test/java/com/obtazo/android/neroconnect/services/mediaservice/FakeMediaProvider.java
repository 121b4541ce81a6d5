/*
 * Content provider under the "media" authority, backed by an in-memory SQLite database, that
 * serves the playlist, playlist-member and audio URIs used through MediaStore. table() maps each
 * URI to a table. where() adds the id, or the playlist id, taken from the URI path to the caller's
 * selection. query, update and delete pass through both of them. call() copies the scanner's
 * scan_file: it looks up an audio row by file path and inserts one if none matches.
 */
package com.obtazo.android.neroconnect.services.mediaservice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Test fixture: a small "media" provider over SQLite with the external audio playlists, their
 * members and the audio table, and the scan_file call of the media scanner.
 */
public class FakeMediaProvider extends ContentProvider {
    /**
     * Codes returned by MATCHER. PLAYLISTS and AUDIOS cover a whole table, PLAYLIST and AUDIO one
     * row, and MEMBERS one playlist's members.
     */
    private static final int PLAYLISTS = 1, PLAYLIST = 2, MEMBERS = 3, AUDIOS = 4, AUDIO = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST);
        MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "external/audio/media", AUDIOS);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null factory gives an in-memory database, so every provider instance starts empty and
        // numbers its rows from 1.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, album TEXT, album_id INTEGER, artist TEXT, artist_id INTEGER,"
                + " bookmark TEXT, composer TEXT, duration INTEGER, is_alarm INTEGER, is_music INTEGER, is_notification INTEGER,"
                + " is_podcast INTEGER, is_ringtone INTEGER, track TEXT, year TEXT, _data TEXT, date_added INTEGER,"
                + " date_modified INTEGER, _display_name TEXT, mime_type TEXT, _size INTEGER, title TEXT)");
        return true;
    }

    private String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case PLAYLISTS: case PLAYLIST: return "playlists";
            case MEMBERS: return "members";
            case AUDIOS: case AUDIO: return "audio";
            // URIs that match no pattern fail here, before any SQL runs.
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        String own = null;
        if (match == PLAYLIST || match == AUDIO) {
            own = "_id=" + ContentUris.parseId(uri);
        } else if (match == MEMBERS) {
            // The path segments of external/audio/playlists/7/members are [external, audio,
            // playlists, 7, members], so index 3 holds the playlist id 7.
            own = "playlist_id=" + Long.parseLong(uri.getPathSegments().get(3));
        }
        if (own == null) return selection;
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the filter. For example, "a OR b" on .../media/5 becomes "(a OR b) AND _id=5".
        return selection == null ? own : "(" + selection + ") AND " + own;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so adding playlist_id leaves the caller's values unchanged.
        ContentValues v = new ContentValues(values);
        if (MATCHER.match(uri) == MEMBERS) {
            // A member row takes its playlist from the URI, which overrides any playlist_id the
            // caller supplied.
            v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        long id = db.insert(table(uri), null, v);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI. Otherwise the new
        // id is appended to the given URI, so row 4 under .../members yields .../members/4.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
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

    /** The media scanner's scan_file call: a file becomes (or stays) an audio row. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Only scan_file on an existing regular file fills the bundle. Any other method, or a
        // missing path, returns an empty bundle.
        if ("scan_file".equals(method) && new java.io.File(arg).isFile()) {
            long id;
            // Matching on _data means a second scan of the same path reuses its row instead of
            // adding another.
            try (Cursor c = db.query("audio", new String[] {"_id"}, "_data=?", new String[] {arg}, null, null, null)) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                } else {
                    ContentValues v = new ContentValues();
                    v.put("_data", arg);
                    // A new row always gets the type audio/mpeg, whatever the file holds.
                    v.put("mime_type", "audio/mpeg");
                    id = db.insert("audio", null, v);
                }
            }
            // The row's content URI goes back under Intent.EXTRA_STREAM; the second audio row, for
            // example, yields .../audio/media/2.
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        }
        return out;
    }
}
