package com.obtazo.android.backup.util;

import java.util.Vector;

public class ColumnsHelper 
{
	/**
	 * Append column to vector, creating the vector if it is null. 
	 * @param vector The vector, may be null.
	 * @param columns The columns to append.
	 * @return The vector containing the appended columns.
	 */
	public static Vector<Columns> append(Vector<Columns> vector, Columns columns)
	{
		if (vector == null) {
			vector = new Vector<Columns>();
		}

		vector.add(columns);

		return vector;
	}
	
	/**
	 * A null vector is created on the first element. With an empty array, a null vector is
	 * returned as null.
	 */
	public static Vector<Columns> append(Vector<Columns> vector, Columns[] columns)
	{
		for (Columns cnt : columns) {
			vector = append(vector, cnt);
		}
		
		return vector;
	}
}
