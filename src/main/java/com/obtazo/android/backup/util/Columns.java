package com.obtazo.android.backup.util;

/**
 * Supplies column names. Implementations can be combined through CollectedColumns.
 */
public interface Columns 
{
	/**
	 * Get native columns as defined by {@link android.provider.BaseColumns BaseColumns} and various other 
	 * implementations.
	 * @return The managed columns.
	 */
	String[] getNativeColumns();
}
