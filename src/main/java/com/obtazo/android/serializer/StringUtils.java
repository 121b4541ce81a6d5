package com.obtazo.android.serializer;

import java.util.ArrayList;

public class StringUtils {

	/**
	 * A replacement method for "String.split(regex)" that splits on a literal,
	 * case-sensitive token. A leading token yields an empty first element; a
	 * trailing token yields no empty last element.
	 * 
	 * @param string
	 *            The string to split.
	 * @param token
	 *            The literal token to split on
	 * 
	 * @return An array of Strings
	 */
	public static String[] splitString(final String string, final String token) {
		return splitString(string, token, -1 /* loose */, false);
	}

	/**
	 * A replacement method for "String.split(regex)" that splits on a literal,
	 * case-sensitive token.
	 * 
	 * @param string
	 *            The string to split.
	 * @param token
	 *            The literal token to split on
	 * @param trim
	 *            whether to strip all whitespace before and after each token or
	 *            not
	 * 
	 * @return An array of Strings
	 */
	public static String[] splitString(final String string, final String token,
			final boolean trim) {
		return splitString(string, token, -1 /* loose */, trim);
	}

	/**
	 * A replacement method for "String.split(regex, limit)" that splits on a
	 * literal, case-sensitive token.
	 * 
	 * @param string
	 *            The string to split.
	 * @param token
	 *            The literal token to split on
	 * @param limit
	 *            The maximum number of resulting parts. A zero or less value
	 *            means to find all substrings. The rest of the string is added
	 *            as the last element.
	 * 
	 * @return An array of Strings
	 */
	public static String[] splitString(final String string, final String token,
			final int limit) {
		return splitString(string, token, limit, false);
	}

	/**
	 * A replacement method for "String.split(regex, limit)" that splits on a
	 * literal, case-sensitive token.
	 * 
	 * @param string
	 *            The string to split.
	 * @param token
	 *            The literal token to split on
	 * @param limit
	 *            The maximum number of resulting parts. A zero or less value
	 *            means to find all substrings. For example, ',1,2,3,4' split on
	 *            "," with the following limit, would return the following
	 *            strings:
	 * 
	 *            limit = 0 - "" "1" "2" "3" "4" limit = 1 - ",1,2,3,4" limit =
	 *            2 "" "1,2,3,4" limit = 3 "" "1" "2,3,4" limit = 4 "" "1" "2"
	 *            "3,4" limit = 5 "" "1" "2" "3" "4" limit = 6 "" "1" "2" "3"
	 *            "4"
	 * @param trim
	 *            whether to strip all whitespace before and after each token or
	 *            not
	 * 
	 * @return An array of Strings
	 */
	public static String[] splitString(final String string, final String token,
			final int limit, final boolean trim) {
		// A limit of zero or less means no limit.
		final int realLimit = limit <= 0 ? Integer.MAX_VALUE : limit;
		int limitCount = 1;
		ArrayList<String> tokens = new ArrayList<String>(
				java.lang.Math.min(realLimit, 10));
		int searchWhereIdx = 0;
		final int tokenLen = token.length();

		for (;;) {
			final int targetTokenIdx = string.indexOf(token, searchWhereIdx);

			// A negative indexOf result means no more tokens. Checking limitCount here keeps room
			// for the remainder. For example, ",1,2,3,4" with limit 3 adds "" and "1", then stops,
			// and "2,3,4" becomes the last element.
			if (targetTokenIdx < searchWhereIdx || limitCount >= realLimit) {
				break;
			} else {
				String stringToken = string.subSequence(searchWhereIdx,
						targetTokenIdx).toString();
				if (trim) {
					stringToken = stringToken.trim();
				}
				tokens.add(stringToken);
				searchWhereIdx = targetTokenIdx + tokenLen;
				++limitCount;
			}
		}
		// When the string ends exactly at a token, or is empty, no empty last element is added. So
		// "a," gives ["a"] and "" gives an empty array.
		if (searchWhereIdx < string.length()) {
			String lastToken = string.subSequence(searchWhereIdx,
					string.length()).toString();
			// Trimming also applies to the remainder kept after the limit is reached.
			if (trim) {
				lastToken = lastToken.trim();
			}
			tokens.add(lastToken);
		}
        return tokens.toArray(new String[0]);
	}

}
