/*
 * Stores transfer rows in one SQLite table and serves them through the content provider calls. A
 * UriMatcher sorts each Uri as either the whole collection or one row by numeric id. where() turns
 * a row Uri into an _id restriction joined to any caller selection, so query, update and delete
 * share that path. Writes notify only when they changed something, and each query cursor watches
 * its own Uri.
 */
package com.obtazo.android.webdavbrowser.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The persistent transfer queue behind TransferContract: one SQLite table. Every change is
 * notified on the row's Uri, which the running TransferTask observes.
 */
public class TransferProvider extends ContentProvider {

	private static final String DATABASE = "transfers.db";
	private static final String TABLE = "transfers";

	/**
	 * Match codes returned by sMatcher: the collection Uri and a single-row Uri.
	 */
	private static final int TRANSFERS = 1;
	private static final int TRANSFER_ID = 2;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(TransferContract.AUTHORITY, TransferContract.Transfer.PATH, TRANSFERS);
		// "#" matches only a numeric last segment, so a Uri such as transfers/abc gets NO_MATCH
		// and the data methods throw for it.
		sMatcher.addURI(TransferContract.AUTHORITY, TransferContract.Transfer.PATH + "/#", TRANSFER_ID);
	}

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The defaults of 0 fill the numeric columns an insert leaves out. title, attributes,
			// uri_source and uri_target stay null unless given.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
					+ "status INTEGER DEFAULT 0, direction INTEGER DEFAULT 0, attributes TEXT, uri_source TEXT, "
					+ "uri_target TEXT, size_saved INTEGER DEFAULT 0, size_total INTEGER DEFAULT 0, "
					+ "duration INTEGER DEFAULT 0, date_added INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		// The constructor does not open the database. It is opened on the first
		// getReadableDatabase or getWritableDatabase call.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case TRANSFERS:
			return TransferContract.Transfer.CONTENT_TYPE;
		case TRANSFER_ID:
			return TransferContract.Transfer.CONTENT_ITEM_TYPE;
		default:
			// An unmatched Uri gives null here, while the data methods throw
			// IllegalArgumentException for it.
			return null;
		}
	}

	/**
	 * The selection limited to the row of an item Uri; the id goes in as a parameter.
	 */
	private static String where(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case TRANSFERS:
			return selection;
		case TRANSFER_ID:
			// For transfers/7 with selection "status=1" this gives "_id=7 AND (status=1)". The
			// parentheses keep an OR in the caller's selection from escaping the id restriction.
			return "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// where() throws for an unknown Uri before any row is read.
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		// Lets a notifyChange on this Uri reach the cursor's observers, so a list built from it
		// can reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows are inserted only through the collection Uri; a row Uri throws.
		if (sMatcher.match(uri) != TRANSFERS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure. The caller then gets null and no
		// notification is sent.
		if (id < 0) {
			return null;
		}
		// The returned Uri is built from the contract's content Uri plus the new id, not from the
		// incoming Uri.
		Uri row = ContentUris.withAppendedId(TransferContract.Transfer.getContentUri(), id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
		// Nothing is notified when no row matched, for example an update of an id that was already
		// deleted.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
		if (count > 0) {
			// Same rule as update: a delete that removes nothing sends no notification.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
}
