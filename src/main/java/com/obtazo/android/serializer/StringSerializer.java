package com.obtazo.android.serializer;

import biz.source_code.base64Coder.Base64Coder;

import com.obtazo.android.serializer.exception.SerializerException;
import com.obtazo.android.serializer.exception.SerializerInvalidTypeException;

/**
 * Serialize String-primitive-like data.
 */
public class StringSerializer {
	/**
	 * Return toString value
	 * 
	 * @param object
	 *            should not be null.
	 * @param type
	 *            type of object.
	 * @return
	 */
	public static Object serialize(Object object, Class<?> type) {
		// The object must not be null, or this throws NullPointerException. The type argument is
		// ignored.
		return object.toString();
	}

	/**
	 * Deserialize string.
	 * 
	 * @param value
	 *            string to parse,
	 * @param type
	 *            Java type to instantiate, usually primitive.
	 * @return The parsed value, or null if value is null.
	 */
	public static Object deserialize(String value, Class<?> type)
			throws com.obtazo.android.serializer.exception.SerializerException {
		if (value == null) {
			return null;
		}

		Object result = null;
		// String and StringBuffer match only by exact class. Each numeric type accepts both its
		// wrapper class and its primitive TYPE, and the parsed value is autoboxed.
		if (type.equals(String.class)) {
			result = new String(value);
		} else if (type.equals(StringBuffer.class)) {
			result = new StringBuffer(value);
		} else if (type.equals(java.lang.Boolean.class)
				|| type.equals(java.lang.Boolean.TYPE)) {
			// Any text other than "true", in any case, yields false rather than an error.
			result = Boolean.parseBoolean(value);
		} else if (type.equals(java.lang.Integer.class)
				|| type.equals(java.lang.Integer.TYPE)) {
			// A malformed number throws an unchecked NumberFormatException, which is not wrapped
			// in a SerializerException.
			result = Integer.parseInt(value);
		} else if (type.equals(java.lang.Long.class)
				|| type.equals(java.lang.Long.TYPE)) {
			result = Long.parseLong(value);
		} else if (type.equals(java.lang.Float.class)
				|| type.equals(java.lang.Float.TYPE)) {
			result = Float.parseFloat(value);
		} else if (type.equals(java.lang.Double.class)
				|| type.equals(java.lang.Double.TYPE)) {
			result = Double.parseDouble(value);
		} else if (type.equals(byte[].class)) {
			result = Base64Coder.decode(value);
		} else {
			throw new com.obtazo.android.serializer.exception.SerializerInvalidTypeException(
					"Unexpected value type.");
		}

		return result;
	}
}
