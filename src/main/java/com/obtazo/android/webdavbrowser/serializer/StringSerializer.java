package com.obtazo.android.webdavbrowser.serializer;

import biz.source_code.base64Coder.Base64Coder;

import com.obtazo.android.webdavbrowser.serializer.exception.SerializerException;
import com.obtazo.android.webdavbrowser.serializer.exception.SerializerInvalidTypeException;

/**
 * Simple conversion between strings and a fixed set of known value types.
 */
public class StringSerializer {
  /**
   * Ignores the type and calls toString, except that byte arrays are base64 encoded; a null
   * object throws NullPointerException.
   */
  public static Object serialize(Object object, Class<?> type) {
    if (object instanceof byte[]) {
      return new String(Base64Coder.encode((byte[]) object));
    }
    return object.toString();
  }
  
  public static Object deserialize(String text, Class<?> type)
      throws SerializerException {
    if (text == null) {
      return null;
    } else {
      if (type.equals(String.class)) {
        return new String(text);
      } else if (type.equals(StringBuffer.class)) {
        return new StringBuffer(text);
      } else if (type.equals(Boolean.class) || type.equals(Boolean.TYPE)) {
        // Never fails: any text other than "true" (case ignored) gives false.
        return Boolean.parseBoolean(text);
      } else if (type.equals(Integer.class) || type.equals(Integer.TYPE)) {        
        // Malformed numbers throw NumberFormatException, not SerializerException. Primitive and
        // wrapper types both return a boxed value.
        return Integer.parseInt(text);
      } else if (type.equals(Long.class) || type.equals(Long.TYPE)) {
        return Long.parseLong(text);
      } else if (type.equals(Float.class) || type.equals(Float.TYPE)) {
        return Float.parseFloat(text);
      } else if (type.equals(Double.class) || type.equals(Double.TYPE)) {
        return Double.parseDouble(text);      
      } else if (type.equals(byte[].class)) {
        // this is base64 encoding
        return Base64Coder.decode(text);
      } else {
        // Reached for every other type, including char, short and byte.
        throw new SerializerInvalidTypeException("Unexpected value type.");
      }
    }
  }
}
