package com.obtazo.android.backup.util;

/**
 * Default columns of element {@link android.provider.BaseColumns#_ID}.
 *
 */
public class BaseColumns implements Columns {

	/**
	 * Returns a new array on each call holding only _ID.
	 */
	@Override
	public String[] getNativeColumns() {
		return new String[] {
			android.provider.BaseColumns._ID,  			
		};
	}

}
