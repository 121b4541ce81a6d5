package com.obtazo.android.common;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extended string utilities.
 */
public class StringUtils
{

	/**
	 * Cached array of characters that are invalid for path names.
	 */
	public static final char[] INVALID_PATH_CHARS = { '/' };

	/**
	 * Replacement character for invalid path characters.
	 */
	public static final char INVALID_PATH_REPLACE = '_';

	/**
	 * @see #splitString(String, String, int, boolean)
	 */
	public static String[] splitString(final String string, final String seperatorPattern) {
		return splitString(string, seperatorPattern, -1, false);
	}

	/**
	 * @see #splitString(String, String, int, boolean)
	 */
	public static String[] splitString(final String string, final String seperatorPattern,
			final boolean trim)
	{
		return splitString(string, seperatorPattern, -1, trim);
	}

	/**
	 * @see #splitString(String, String, int, boolean)
	 */
	public static String[] splitString(final String string, final String seperatorPattern,
			final int limit) {
		return splitString(string, seperatorPattern, limit, false);
	}

	/**
	 * Splits on a literal separator, not a regex. A limit of 0 or less means unlimited. Otherwise
	 * at most limit elements are returned, and the last holds the rest. An empty input gives an
	 * empty array.
	 */
	public static String[] splitString(final String string, final String seperatorPattern,
			final int limit, final boolean trim)
	{
		// The list capacity is capped at 10 so a large or unlimited limit does not preallocate a
		// huge list.
		final int limitNormalized = (limit > 0) ? limit : Integer.MAX_VALUE;
		final List<String> result = new ArrayList<String>(Math.min(limitNormalized, 10));
		int i = 0;
		int j = 0;
		int counter = 1;
		do {
			i = string.indexOf(seperatorPattern, j);
			// i < j only when indexOf returns -1, meaning no separator is left. Stopping at the
			// limit leaves the rest for the tail step, so "a,b,c" with limit 2 gives ["a", "b,c"].
			if ((i < j) || (counter >= limitNormalized)) {
				break;
			}
			String element = string.subSequence(j, i).toString();
			if (trim) {
				element = element.trim();
			}
			result.add(element);
			j = i + seperatorPattern.length();
			counter++;
		} while (true);
		// The tail after the last separator is skipped when empty. So "a,b," gives ["a", "b"],
		// while "a,,b" keeps the inner empty element.
		if (j < string.length()) {
			String element = string.subSequence(j, string.length()).toString();
			if (trim) {
				element = element.trim();
			}
			result.add(element);
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Encodes a name for using as saved path into file system.<br>
	 * All invalid characters are replaced with
	 * {@link #INVALID_PATH_REPLACE}.
	 *
	 * @param unencodedName
	 *            A raw name that might contain
	 *            invalid characters.
	 * @return Encoded name containing only valid characters.
	 */
	public static String encodePathName(String unencodedName) {
		// Null and empty names are returned unchanged.
		if (!TextUtils.isEmpty(unencodedName)) {
			for (final char potentialChar : INVALID_PATH_CHARS) {
				unencodedName = unencodedName.replace(potentialChar, INVALID_PATH_REPLACE);
			}
		}
		return unencodedName;
	}

	/**
	 * Encodes a name for using as path into {@link Uri}.
	 *
	 * @param unencodedName
	 *            A raw name that might contain invalid characters.
	 * @return Encoded name containing only valid characters.
	 * @see #encodePathName(String)
	 * @see Uri#encode(String)
	 */
	public static String encodeUriPathName(final String unencodedName) {
		return Uri.encode(encodePathName(unencodedName));
	}
}
