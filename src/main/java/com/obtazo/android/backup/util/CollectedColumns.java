/*
 * Presents several Columns as one by concatenating their native column names in vector order.
 */
package com.obtazo.android.backup.util;

import java.util.Vector;

public class CollectedColumns implements Columns 
{
	Vector<Columns> mVector;
	
	public CollectedColumns(Vector<Columns> columns)
	{
		mVector = columns;
	}

	@Override
	public String[] getNativeColumns() {

		// Sizes the array in a first pass and copies in a second, so each element must return the
		// same number of columns both times.
		int len = 0;
		for (Columns cnt : mVector) {
			len += cnt.getNativeColumns().length;
		}

		String[] columns = new String[len];
		int idx = 0;

		for (Columns cnt : mVector) {
			String[] cols = cnt.getNativeColumns();
			for (String col : cols) {
				columns[idx++] = col;
			}
		}

		return columns;
	}

}
