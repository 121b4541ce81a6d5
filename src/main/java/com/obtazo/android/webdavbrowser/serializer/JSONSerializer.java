package com.obtazo.android.webdavbrowser.serializer;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlValue;
import com.obtazo.android.webdavbrowser.serializer.exception.SerializerException;
import com.obtazo.android.webdavbrowser.serializer.exception.SerializerNodeMismatchException;

import java.io.IOException;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class JSONSerializer {
  private static final String LOG_TAG = JSONSerializer.class.getSimpleName();

  public static boolean serialize(Writer writer, String name, Object value, Class<?> type, Annotation[] annotations)
    throws SerializerException {
    Map<String, String> namespacePrefixMap = new HashMap<String, String>();
    try {
      Log.v(LOG_TAG, "Start serialization: " + name);
      
      writer.append("{\n");
      serializeNode(writer, name, value, type, annotations, namespacePrefixMap);
      writer.append("\n}");
      
    } catch (IOException e) {
      throw new SerializerException(e.getMessage(), e);
    }
    finally {
      Log.v(LOG_TAG, "Finish serialization: " + name);
    }
    return true;
  }

  /**
   * Serialize the string data as TAG's value
   *
   * @param writer to output JSON data
   * @param tagName the tag name. Could be null, which means no tag name.
   * @param textData the text value to be serialized.
   * @return true, if succeeded.
   */
  protected static boolean serializeTextValue(Writer writer, String tagName, String textData)
    throws SerializerException, IOException {
    
    if (textData == null) return true;

    // skip serializing the name if there's no name given
    if (!TextUtils.isEmpty(tagName)) {
      serializeTextValue(writer, null, tagName);
      writer.append(" : ");
    }

    writer.append("\"");
    for (int i = 0, n = textData.length(); i < n; i++) {
      char ch = textData.charAt(i);      
      switch (ch) {
        case '"':
          writer.append("\\\"");
          break;
        case '\\':
          writer.append("\\\\");
          break;
        case '\b':
          writer.append("\\b");
          break;
        case '\f':
          writer.append("\\f");
          break;
        case '\n':
          writer.append("\\n");
          break;
        case '\r':
          writer.append("\\r");
          break;
        case '\t':
          writer.append("\\t");
          break;
        default:
          if (ch <= 0x0F) {
            writer.append("\\u000").append(Integer.toHexString(ch));
          } else if (ch <= 0x1F) {
            writer.append("\\u00").append(Integer.toHexString(ch));
          } else if (ch <= 0x7F) {
            writer.append(ch);
          } else if (ch <= 0xFF) {
            writer.append("\\u00").append(Integer.toHexString(ch));
          } else if (ch <= 0xFFF) {
            writer.append("\\u0").append(Integer.toHexString(ch));
          } else if (ch <= 0xFFFF) {
            writer.append("\\u").append(Integer.toHexString(ch));
          } else {
            writer.append("?");
          }                        
      }
    }
    writer.append("\"");

    return true;
  }

  protected static boolean serializePlainValue(Writer writer, String tagName, String value)
    throws SerializerException, IOException {
    
    if (value == null) return true;

    // skip serializing the name if there's no name given
    if (!TextUtils.isEmpty(tagName)) {
      serializeTextValue(writer, null, tagName);
      writer.append(" : ");
    }
    
    writer.append(value);

    return true;
  }

  protected static boolean serializeNode(Writer writer, String name, Object value, Class<?> type, Annotation[] annotations,
                                         Map<String, String> namespacePrefixMap)
    throws SerializerException, IOException {

    try {
      if (type.equals(String.class)) {
        return serializeTextValue(writer, name, (String) value);

      } else if (type.equals(StringBuffer.class)) {
        return serializeTextValue(writer, name, value.toString());

      } else if (type.equals(char[].class)) {
        return serializeTextValue(writer, name, new String((char[]) value));

      } else if (type.isPrimitive()) {
        // represent a primitive value: boolean, char, byte, short, int, long, float, double
        return serializePlainValue(writer, name, value.toString());

      } else if (type.equals(Boolean.class)) {
        return serializePlainValue(writer, name, ((Boolean) value).toString());

      } else if (type.equals(Integer.class)) {
        return serializePlainValue(writer, name, ((Integer) value).toString());

      } else if (type.equals(Long.class)) {
        return serializePlainValue(writer, name, ((Long) value).toString());
        
      } else if (type.equals(Double.class)) {
        return serializePlainValue(writer, name, ((Double) value).toString());
        
      } else if (type.equals(Float.class)) {
        return serializePlainValue(writer, name, ((Float) value).toString());

      } else if (type.equals(Enum.class) || value instanceof Enum<?>) {
        return serializeTextValue(writer, name, value.toString());
        
      } else if (type.isArray()) {
        return serializeArrayNode(writer, name, value, type, type.getComponentType(), annotations, namespacePrefixMap);

      } else if (value instanceof Iterable<?>) {
        for (Annotation annotation : annotations) {
          if (annotation instanceof XmlElements) {
            return serializeXmlArrayNode(writer, name, value, type, ((XmlElements) annotation).value(),
                                         namespacePrefixMap);
          }
        }
        throw new SerializerException(String.format("Iteratable object %s required @XmlElements annotation", type.getName()));

      }
      return serializeObjectNode(writer, name, value, type, annotations, false, namespacePrefixMap);
    } catch (NullPointerException e) {
      e.printStackTrace();
      throw new SerializerException("Failed to serialize child.");
    }
  }

  protected static boolean serializeArrayNode(Writer writer, String name, Object object, Class<?> arrayClass,
                                              Class<?> arrayComponentClass, Annotation[] annotations,
                                              Map<String, String> namespacePrefixMap)
    throws SerializerException, IOException {
    // skip serializing the name if there's no name given
    if (!TextUtils.isEmpty(name)) {
      serializeTextValue(writer, null, name);
      writer.append(" : ");
    }
    
    writer.append("[\n");
    boolean first = true;
    for (int i = 0, n = Array.getLength(object); i < n; i++) {
      Object child = Array.get(object, i);
      if (child != null) {
        if (first) first = false; else writer.append(",\n");
        
        if (!serializeNode(writer, null, child, arrayComponentClass.isPrimitive() ? arrayComponentClass : child.getClass(), null, namespacePrefixMap))
          throw new SerializerNodeMismatchException(String.format("Failed to serialize array \"%s\"", object.toString()));
      }
    }
    writer.append("\n]");

    return true;
  }

  
  protected static boolean serializeXmlArrayNode(Writer writer, String name, Object object, Class<?> targetClass,
                                                 XmlElement[] nodeBindings, Map<String, String> namespacePrefixMap)
    throws SerializerException, IOException {
    Iterable<?> iterable = (Iterable<?>) object;

    // skip serializing the name if there's no name given
    if (!TextUtils.isEmpty(name)) {
      serializeTextValue(writer, null, name);
      writer.append(" : ");
    }
    
    writer.append("[\n");
    boolean first = true;
    for (Object child : iterable) {
      if (child != null) {
        Class<?> childClass = child.getClass();
        if (first) first = false; else writer.append(",\n");

        // only the first matching binding is used
        outer:
        {
          for (int i = 0, n = nodeBindings.length; i < n; i++) {
            XmlElement binding = nodeBindings[i];
            if (binding.type().isInstance(child)) {
              if (serializeNode(writer, null, child, child.getClass(), null, namespacePrefixMap)) {
                break outer;
              }
              break;
            }
          }
          throw new SerializerNodeMismatchException(String
            .format("Content of iterable \"%s\" doesn't match the annotation \"%s\" in \"%s\".", childClass.toString(),
                    targetClass.toString(), targetClass.getName()));
        }
      }

    }
    writer.append("\n]");

    return true;
  }

  protected static boolean serializeObjectNode(Writer writer, String name, Object object, Class<?> objectClass,
                                               Annotation[] classAnnotations, boolean inheritNode,
                                               Map<String, String> namespacePrefixMap)
    throws SerializerException, IOException {
    if (!inheritNode) {
      
      // skip serializing the name if there's no name given
      if (!TextUtils.isEmpty(name)) {
        serializeTextValue(writer, null, name);
        writer.append(" : ");
      }
      writer.append("{\n");
    }

    int accessFlags = XmlSerializeHelper.getAccessFlags(objectClass);

    Class<?> superClass = objectClass.getSuperclass();
    boolean first = true;
    if (superClass != null && !superClass.equals(Object.class) && !superClass.equals(objectClass)) {
      serializeObjectNode(writer, name, object, superClass, classAnnotations, true, namespacePrefixMap);
      // the parent always writes an entry or its dummy, so the next entry needs a separator
      first = false;
    }

    for (Field field : objectClass.getDeclaredFields()) {
      if (XmlSerializeHelper.isSerializableField(field, accessFlags)) {
        if (field.isEnumConstant() || field.isSynthetic() || (field.getModifiers() & Modifier.STATIC) != 0) continue;

        if (first) first = false; else writer.append(",\n");
      }
      else continue;

      Annotation[] annotations = field.getAnnotations();

      String nodeName = XmlSerializeHelper.getFieldName(field, annotations, namespacePrefixMap);

      try {
        field.setAccessible(true);

        // nothing was written: the separator already emitted is consumed by the next entry or the dummy
        if (!serializeObjectValueNode(writer, nodeName, field.get(object), field.getType(), annotations, namespacePrefixMap))
          first = true;

      } catch (IllegalAccessException e) {
        String errMessage = String.format("Failed to access public field: %s of type %s in %s", field.getName(), field
          .getClass().getName(), objectClass.getName());
        Log.w(LOG_TAG, errMessage);
        throw new SerializerException(errMessage, e);
      }
    }

    // handling getters
    for (Method method : objectClass.getDeclaredMethods()) {
      if (XmlSerializeHelper.isGetterMethod(method) && XmlSerializeHelper.isSerializableMethod(method, accessFlags)) {
        if (first) first = false; else writer.append(",\n");
      }
      else continue;

      Annotation[] methodAnnotations = method.getAnnotations();
      Class<?> fieldClass = method.getReturnType();
      String fieldName = XmlSerializeHelper.getPropertyName(method, methodAnnotations, namespacePrefixMap);

      try {
        method.setAccessible(true);

        if (!serializeObjectValueNode(writer, fieldName, method.invoke(object, (Object[]) null), fieldClass,
                                      methodAnnotations, namespacePrefixMap)) first = true;

      } catch (SecurityException e) {
        throw new SerializerException(String
          .format("Failed to access public getter: %s of type %s in %s", method.getName(),
                  method.getClass().getName(), objectClass.getName()), e);
      } catch (IllegalArgumentException e) {
        throw new SerializerException(String
          .format("Failed to access public getter: %s of type %s in %s", method.getName(),
                  method.getClass().getName(), objectClass.getName()), e);
      } catch (IllegalAccessException e) {
        throw new SerializerException(String
          .format("Failed to access public getter: %s of type %s in %s", method.getName(),
                  method.getClass().getName(), objectClass.getName()), e);
      } catch (InvocationTargetException e) {
        throw new SerializerException(String
          .format("Internal error accessing getter method: %s of type %s in %s: %s", method.getName(),
                  method.getClass().getName(), objectClass.getName(), e.getMessage()), e);
      } catch (SerializerException e) {
        throw e;
      } catch (Exception e) {
        throw new SerializerException(String.format("Internal error: %s ", e.getMessage()), e);
      }
    }

    if (first) {
      writer.append("\"##dummy\" : null");
    }

    if (!inheritNode) writer.append("\n}");

    return true;
  }

  protected static boolean serializeObjectValueNode(Writer writer, String name, Object value, Class<?> fieldClass,
                                                    Annotation[] annotations, Map<String, String> namespacePrefixMap)
    throws SerializerException, IOException {
    int tagCount = 0;
    XmlElement fieldNode = null;
    XmlAttribute fieldAttr = null;
    XmlValue fieldValue = null;

    for (int i = 0, n = annotations.length; i < n; i++) {
      Annotation annotation = annotations[i];
      if (annotation instanceof XmlElement) {
        fieldNode = (XmlElement) annotation;
        tagCount++;
      } else if (annotation instanceof XmlAttribute) {
        fieldAttr = (XmlAttribute) annotation;
        tagCount++;
      } else if (annotation instanceof XmlValue) {
        fieldValue = (XmlValue) annotation;
        tagCount++;
      }
    }

    if (tagCount > 1) {
      throw new SerializerException("The annotations @XmlElement, @XmlAttribute and @XmlValue are mutually exclusive!");
    }

    if (fieldValue != null) {
      return serializeNode(writer, name, value, fieldClass, annotations, namespacePrefixMap);
    }
    else if (fieldAttr != null) {
      boolean isRequired = fieldAttr.required();
      if (value != null || isRequired) {
        return serializeNode(writer, name, value, fieldClass, annotations, namespacePrefixMap);
      }
    } else {
      boolean isRequired = fieldNode != null ? fieldNode.required() : false;
      boolean isNillable = fieldNode != null ? fieldNode.nillable() : false;

      if (value != null) {
        return serializeNode(writer, name, value, fieldClass, annotations, namespacePrefixMap);
      } else {        
        if (isRequired && !isNillable) {
          
          // the value is NULL, but it's not allowed.
          throw new SerializerException(String
                        .format("Element %s is must not be NULL as it is neither optional nor nillable.", name));

        } else if (isNillable) {

          writer.append("\"").append(name).append("\" : null");          
          return true;
        }
      }
    }

    return false;
  }
}
