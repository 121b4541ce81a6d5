package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Static helpers that build the name-to-native column map and the ordered list of column groups
 * for table definitions.
 */
public class DefinitionsHelper {

	/**
	 * Creates a map with all columns of the origin columns and the additional columns from BaseColumns.
	 * 
	 * @param names			see {@link #createColumnsMap(String[][], String[][])}
	 * @param nativeColumns see {@link #createColumnsMap(String[][], String[][])}
	 * @return {@link #createColumnsMap(String[][], String[][])}
	 */
	public static Map<String, String> createBaseColumnsMap(final String[] names, final String[] nativeColumns) {
		final BaseColumns bc = new BaseColumns();
		
		final String[] colNames = bc.getColumnNames();
		final String[] nativeCols = bc.getNativeColumns();
		
		final Map<String, String> ret;
		// The caller's columns come before the base columns, so if a native column appears in
		// both, the caller's mapping is kept and the base one is skipped.
		ret = createColumnsMap(new String[][] { names, colNames }, new String[][] { nativeColumns, nativeCols } );
		if (ret == null) {
			Definitions.log.info("Failed setup colum map for simple table with base columns.");
		}
		
		return ret;
	}
	
	/**
	 * Creates a map with column names as key and corresponding native columns as values.
	 * The length of the given arrays needs to match up.
	 * 
	 * @param names string columns
	 * @param nativeColumns native columns
	 * @return A map of names as key and nativeColumns as values or null if an error occurs.
	 * 
	 */
	public static Map<String, String> createColumnsMap(final String[][] names, 
													   final String[][] nativeColumns) {
		// Outer arrays of different lengths give null instead of a partial map.
		if (names.length != nativeColumns.length)
			return null;
		
		// Records the native columns already mapped, so the first occurrence wins. For example,
		// names {{"A"},{"B"}} with native {{"x"},{"x"}} gives only {A=x}.
		final Vector<String> nativeColumnsList = new Vector<String>();
		final Map<String, String> ret = new HashMap<String, String>();
		for (int i = 0; i < names.length; i++)
			for (int j = 0; j < names[i].length; j++) {
				// If the lengths differ in any group, the whole map is discarded and null is
				// returned, even after earlier entries were added.
				if (names[i].length != nativeColumns[i].length) {
					Definitions.log.info("Column map setup failed due to unmatched count of column names and native columns. [" + j + "][" + i + "]");
					return null;
				}
				
				if (!nativeColumnsList.contains(nativeColumns[i][j])) {
					ret.put(names[i][j], nativeColumns[i][j]);
					nativeColumnsList.add(nativeColumns[i][j]);
				} else {
					Definitions.log.info("Skipping redifinition of native column \"" + nativeColumns[i][j] +  "\"");
				}
			}
		
		return ret;
	}
	
	/**
	 * Adds to origin in place and returns it. A null origin starts a new list, so callers must
	 * keep the returned value.
	 */
	public static Vector<Columns> append(final Vector<Columns> origin, final Columns additional) {
		Vector<Columns> ret = origin;
		
		if (origin == null)
			ret = new Vector<Columns>();
		
		ret.add(additional);
		return ret;
	}
	
	/**
	 * Keeps the order of additional. With a null origin, the first element creates the list; with
	 * a null origin and an empty array, the result is null.
	 */
	public static Vector<Columns> append(final Vector<Columns> origin, final Columns... additional) {
		Vector<Columns> ret = origin;
		
		for (final Columns addl : additional)
			ret = append(ret, addl);
		
		return ret;
	}
}
