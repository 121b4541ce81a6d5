package com.obtazo.android.backup.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Row-level hooks for restore: filter rows, allow or refuse removals, and rewrite values, decided
 * per URI and table.
 */
public abstract class CheckRowValuesCallback 
{
	/**
	 * Check row values for handling selected items during restore operations. 
	 * @param context The context.
	 * @param uri The URI.
	 * @param table The table name.
	 * @param values The column values.
	 * @return True if values passed, false if selected items has to be skipped.
	 */
	public abstract boolean validateRowValues(Context context, Uri uri, String table, ContentValues values);
	
	/**
	 * Determine if row may be removed. 
	 * @param context The context.
	 * @param uri The URI to remove row from.
	 * @param table The table name.
	 * @param rowIds The ID of row as string. 
	 * @return True if row may be removed, of false if row has to be skipped.
	 */
	public abstract boolean mayRemoveRow(Context context, Uri uri, String table, String rowIds);
	
	/**
	 * Process row values. 
	 * @param context The context.
	 * @param uri The URI.
	 * @param table Table name of row to add.
	 * @param values The column values. 
	 * @return The updated column values.
	 */
	public abstract ContentValues checkRowValues(Context context, Uri uri, String table, ContentValues values);
}
