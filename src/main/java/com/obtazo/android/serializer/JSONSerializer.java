package com.obtazo.android.serializer;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlValue;
import com.obtazo.android.serializer.exception.SerializerException;
import com.obtazo.android.serializer.exception.SerializerNodeMismatchException;

import java.io.IOException;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * A convenience class to generate JSON-formatted output.
 * 
 * Supported Data Types:
 * 
 * - Boolean, Integer, Long, Float, Double, String, Enum
 * - Array
 * - POJO object
 * - Collection/Iterable (XmlElements annotation is required)
 * 
 * The following is JavaScript Object Notation (JSON).
 * - name:value
 * - {..} -> object
 * - [value, value, ...] -> array
 */
public class JSONSerializer {
	private static final String LOG_TAG = JSONSerializer.class.getSimpleName();

	/**
	 * Serialize java Object instance into JSON, using specified root element
	 * name and annotations.
	 * 
	 * @param writer
	 *            destination character streaming.
	 * @param name
	 *            name of the root node
	 * @param object
	 *            object to serialize
	 * @param type
	 *            type of the object
	 * @param targetAnnotations
	 *            annotations of the root node
	 * @return always true
	 * @throws SerializerException
	 */
	public static boolean serialize(Writer writer, String name, Object object,
			Class<?> type, Annotation[] targetAnnotations)
			throws com.obtazo.android.serializer.exception.SerializerException {
		Map<String, String> map = new HashMap<String, String>();
		try {
			Log.v(LOG_TAG, "Start serialization: " + name);

			writer.append("{").append("\n");
			serializeNode(writer, name, object, type, targetAnnotations,
					map);
			writer.append("\n}");
		} catch (IOException exp) {
			throw new com.obtazo.android.serializer.exception.SerializerException(exp.getMessage(), exp);
		} finally {
			Log.v(LOG_TAG, "Finish serialization: " + name);
		}

		return true;
	}

	/**
	 * Write an optional name followed by a quoted and escaped string value.
	 * Nothing is written if the value is null.
	 */
	protected static boolean serializeTextValue(Writer writer, String name,
			String value)
			throws com.obtazo.android.serializer.exception.SerializerException, IOException {
		if (value == null) {
			return false;
		}

		if (!TextUtils.isEmpty(name)) {
			JSONSerializer.serializeTextValue(writer, null, name);
			writer.append(" : ");
		}

		writer.append("\"");
		for (int i = 0, len = value.length(); i < len; ++i) {
			char c = value.charAt(i);

			switch(c) {
			case '\"':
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
				if (c <= 0x0f) {
					writer.append("\\u000").append(Integer.toHexString(c));
				} else if (c <= 0x1f) {
					writer.append("\\u00").append(Integer.toHexString(c));
				} else if (c <= 0x7f) {
					writer.append(c);
				} else if (c <= 0xff) {
					writer.append("\\u00").append(Integer.toHexString(c));
				} else if (c <= 0x0fff) {
					writer.append("\\u0").append(Integer.toHexString(c));
				} else if (c <= 0xffff) {
					writer.append("\\u").append(Integer.toHexString(c));
				} else {
					writer.append("?");
				}
				break;
			}
		}
		writer.append("\"");

		return true;
	}

	/**
	 * Write an optional name followed by an unquoted value. Nothing is
	 * written if the value is null.
	 */
	protected static boolean serializePlainValue(Writer writer, String name,
			String value)
			throws com.obtazo.android.serializer.exception.SerializerException, IOException {
		if (value == null) {
			return true;
		}

		if (!TextUtils.isEmpty(name)) {
			JSONSerializer.serializeTextValue(writer, null, name);
			writer.append(" : ");
		}
 
		writer.append(value);
		return true;
	}

	/**
	 * Serialize node object
	 */
	protected static boolean serializeNode(Writer writer, String name,
			Object object, Class<?> type, Annotation[] targetAnnotations,
			Map<String, String> namesMap)
			throws com.obtazo.android.serializer.exception.SerializerException, IOException {
		try {
			if (type.equals(String.class)) {
				return serializeTextValue(writer, name, (String) object);
			}

			if (type.equals(StringBuffer.class)) {
				return serializeTextValue(writer, name, object.toString());
			}

			if (type.equals(char[].class)) {
				return serializeTextValue(writer, name, new String((char[]) object));
			}

			if (type.equals(char.class)) {
				return serializeTextValue(writer, name, object.toString());
			}

			if (type.isPrimitive()) {
				return serializePlainValue(writer, name, object.toString());
			}

			if (type.equals(Boolean.class)) {
				return serializePlainValue(writer, name, ((Boolean) object).toString());
			}

			if (type.equals(Integer.class)) {
				return serializePlainValue(writer, name, ((Integer) object).toString());
			}

			if (type.equals(Long.class)) {
				return serializePlainValue(writer, name, ((Long) object).toString());
			}

			if (type.equals(Double.class)) {
				return serializePlainValue(writer, name, ((Double) object).toString());
			}

			if (type.equals(Float.class)) {
				return serializePlainValue(writer, name, ((Float) object).toString());
			}

			// serialize enum
			if (type.equals(Enum.class) || object instanceof Enum) {
				return serializeTextValue(writer, name, object.toString());
			}

			// serialize array
			if (type.isArray()) {
				return serializeArrayNode(writer, name, object, type,
						type.getComponentType(), targetAnnotations, namesMap);
			}

			// serialize iterator object
			if (object instanceof java.lang.Iterable<?>) {
				for (Annotation ann : targetAnnotations) {
					if (ann instanceof XmlElements) {
						return serializeXmlArrayNode(writer, name, object, type,
								((XmlElements) ann).value(), namesMap);
					}
				}

				throw new com.obtazo.android.serializer.exception.SerializerException(
						String.format(
								"Iteratable object %s required @XmlElements annotation",
								type.getName()));
			}

			return serializeObjectNode(writer, name, object, type,
					targetAnnotations, false, namesMap);
		} catch (NullPointerException exp) {
			exp.printStackTrace();
			throw new com.obtazo.android.serializer.exception.SerializerException(
					"Failed to serialize child.");
		}
	}

	/**
	 * Serialize an object array; null items are skipped.
	 * 
	 * @param type
	 *            array type
	 */
	protected static boolean serializeArrayNode(Writer writer,
			String xmlElementName, Object object, Class<?> type,
			Class<?> componentType, Annotation[] targetAnnotations,
			Map<String, String> namesMap)
			throws com.obtazo.android.serializer.exception.SerializerException, IOException {
		if (!TextUtils.isEmpty(xmlElementName)) {
			JSONSerializer.serializeTextValue(writer, null, xmlElementName);
			writer.append(" : ");
		}

		writer.append("[").append("\n");

		boolean first = true;
		for (int index = 0; index < java.lang.reflect.Array.getLength(object); index++) {
			Object item = java.lang.reflect.Array.get(object, index);
			if (item != null) {
				if (first) {
					first = false;
				} else {
					writer.append(",").append("\n");
				}

				if (serializeNode(writer, null, item, item.getClass(), null,
						namesMap)) {
					continue;
				}

				throw new com.obtazo.android.serializer.exception.SerializerNodeMismatchException(
						String.format("Failed to serialize array \"%s\"",
								object.toString()));
			}
		}

		writer.append("\n");
		writer.append("]");
		return true;
	}

	/**
	 * Serialize an iterable whose items must match one of the given
	 * element types; null items are skipped.
	 */
	protected static boolean serializeXmlArrayNode(Writer writer, String name,
			Object object, Class<?> type, XmlElement[] componentElements,
			Map<String, String> namesMap)
			throws com.obtazo.android.serializer.exception.SerializerException, IOException {
		if (!TextUtils.isEmpty(name)) {
			JSONSerializer.serializeTextValue(writer, null, name);
			writer.append(" : ");
		}

		writer.append("[").append("\n");

		Iterable<?> iterable = (Iterable<?>) object;
		boolean first = true;
		for (Object item : iterable) {
			if (item != null) {
				Class<?> itemType = item.getClass();
				if (first) {
					first = false;
				} else {
					writer.append(",").append("\n");
				}

				boolean successful = false;
				for (int i = 0; i < componentElements.length; ++i) {
					if (componentElements[i].type().isInstance(item)) {
						successful = serializeNode(writer, null, item, item.getClass(),
								null, namesMap);
						break;
					}
				}

				if (successful) {
					continue;
				}

				throw new com.obtazo.android.serializer.exception.SerializerNodeMismatchException(
						String.format("Content of iterable \"%s\" doesn't "
								+ "match the annotation \"%s\" in \"%s\".",
								itemType.toString(), type.toString(),
								type.getName()));
			}
		}

		writer.append("\n");
		writer.append("]");
		return true;
	}

	/**
	 * serialize object node, including superclass members, public fields and
	 * annotated getters
	 */
	protected static boolean serializeObjectNode(Writer writer, String name,
			Object object, Class<?> type, Annotation[] targetAnnotations,
			boolean parent, Map<String, String> namesMap)
			throws com.obtazo.android.serializer.exception.SerializerException, IOException {
		// the braces are written only by the outermost call, not for superclass passes
		if (!parent) {
			if (!TextUtils.isEmpty(name)) {
				JSONSerializer.serializeTextValue(writer, null, name);
				writer.append(" : ");
			}

			writer.append("{").append("\n");
		}

		Class<?> superclass = type.getSuperclass();
		boolean inherited = false;
		if (superclass != null && !superclass.equals(Object.class)
				&& !superclass.equals(type)) {
			serializeObjectNode(writer, name, object, superclass,
					targetAnnotations, true, namesMap);
			inherited = true;
		}

		// the superclass pass always writes a member (or the dummy), so a comma must follow it
		boolean first = !inherited;
		Field[] fields = type.getDeclaredFields();

		// Walk this class node's fields
		// Superclass fields are written first
		for (Field field : fields) {
			if (!XmlSerializeHelper.isSerializableField(field) || field.isEnumConstant()
					|| field.isSynthetic()
					|| ((field.getModifiers() & Modifier.STATIC) != 0)) {
				continue;
			}

			if (first) {
				first = false;
			} else {
				writer.append(",").append("\n");
			}

			String nodeName;
			Annotation[] annotations = field.getAnnotations();
			nodeName = XmlSerializeHelper.getFieldName(field, annotations, namesMap);

			Object value = null;
			Class<?> valueType = null;
			try {
				value = field.get(object);
				valueType = field.getType();
			} catch (IllegalAccessException exp) {
				String msg = String.format("Failed to access public field: %s "
						+ "of type %s in %s", field.getName(), field.getClass()
						.getName(), type.getName());
				Log.w(LOG_TAG, msg);
				throw new com.obtazo.android.serializer.exception.SerializerException(msg, exp);
			}

			if (!serializeObjectValueNode(writer, nodeName, value, valueType,
					annotations, namesMap)) {
				first = true;
			}
		}

		// Walk this class' methods
		Method[] methods = type.getDeclaredMethods();
		for (Method method : methods) {
			if (!XmlSerializeHelper.isGetterMethod(method)
					|| !XmlSerializeHelper.isSerializableMethod(method)) {
				continue;
			}

			if (first) {
				first = false;
			} else {
				writer.append(",").append("\n");
			}

			Annotation[] annotations = method.getAnnotations();
			Class<?> valueType = method.getReturnType();
			Object value = null;

			String nodeName;
			nodeName = XmlSerializeHelper.getPropertyName(method, annotations, namesMap);

			try {
				value = method.invoke(object, (Object[]) null);

				if (!serializeObjectValueNode(writer, nodeName, value, valueType,
						annotations, namesMap)) {
					first = true;
				}
			} catch (SecurityException exp) {
				throw new com.obtazo.android.serializer.exception.SerializerException(
						String.format("Failed to access public getter: %s "
								+ "of type %s in %s", method.getName(), method
								.getClass().getName(), type.getName()), exp);
			} catch (IllegalArgumentException exp) {
				throw new com.obtazo.android.serializer.exception.SerializerException(
						String.format("Failed to access public getter: %s "
								+ "of type %s in %s", method.getName(), method
								.getClass().getName(), type.getName()), exp);
			} catch (IllegalAccessException exp) {
				throw new com.obtazo.android.serializer.exception.SerializerException(
						String.format("Failed to access public getter: %s "
								+ "of type %s in %s", method.getName(), method
								.getClass().getName(), type.getName()), exp);
			} catch (InvocationTargetException exp) {
				throw new com.obtazo.android.serializer.exception.SerializerException(String.format(
						"Internal error accessing getter method: "
								+ "%s of type %s in %s: %s", method.getName(),
								method.getClass().getName(), type.getName(),
								exp.getMessage()), exp);
			} catch (com.obtazo.android.serializer.exception.SerializerException exp) {
				throw exp;
			} catch (Exception exp) {
				throw new com.obtazo.android.serializer.exception.SerializerException(
						String.format("Internal error: %s ", exp.getMessage()), exp);
			}
		}

		// output dummy name:value pair if no "name":value pair added for ","
		// parsing
		if (first == true) {
			writer.append("\"").append("##dummy").append("\"").append(" : ").append("null");
		}

		if (!parent) {
			writer.append("\n");
			writer.append("}");
		}

		return true;
	}

	/**
	 * Serialize a member according to its @XmlElement, @XmlAttribute or
	 * @XmlValue annotation.
	 * 
	 * @return false if nothing was written
	 */
	protected static boolean serializeObjectValueNode(Writer writer, String name,
			Object object, Class<?> type, Annotation[] targetAnnotations,
			Map<String, String> namesMap)
			throws com.obtazo.android.serializer.exception.SerializerException, IOException {
		XmlValue xmlValue = null;
		XmlAttribute xmlAttribute = null;
		XmlElement xmlElement = null;

		int xmlAnnotationCount = 0;
		for (int i = 0; i < targetAnnotations.length; ++i) {
			Annotation a = targetAnnotations[i];
			if (a instanceof XmlElement) {
				xmlElement = (XmlElement) a;
				xmlAnnotationCount++;
			} else if (a instanceof XmlAttribute) {
				xmlAttribute = (XmlAttribute) a;
				xmlAnnotationCount++;
			} else if (a instanceof XmlValue) {
				xmlValue = (XmlValue) a;
				xmlAnnotationCount++;
			}
		}

		// Only one annotation can be specified. However, XmlElements can be
		// combined with any other annotation.
		if (xmlAnnotationCount > 1) {
			throw new com.obtazo.android.serializer.exception.SerializerException(
					"The annotations @XmlElement, @XmlAttribute"
							+ " and @XmlValue are mutually exclusive!");
		}

		// Walk the annotations

		if (xmlValue != null) {
			return serializeNode(writer, name, object, type, targetAnnotations,
					namesMap);
		}

		if (xmlAttribute != null) {
			// written when required or not null
			if (xmlAttribute.required() || object != null) {
				return serializeNode(writer, name, object, type,
						targetAnnotations, namesMap);
			} else {
				// optional and is null, ignore
			}
		} else {
			// Must be an element or array

			boolean required = false;
			boolean nillable = false;
			if (xmlElement != null) {
				required = xmlElement.required();
				nillable = xmlElement.nillable();
			}

			// Validate
			if (object != null) {
				return serializeNode(writer, name, object, type,
						targetAnnotations, namesMap);
			}

			if (!required || nillable) {
				// null value but nillable
				if (nillable) {
					writer.append("\"").append(name).append("\"").append(" : ").append("null");
					return true;
				} else {
					// optional
					return false;
				}
			} else {
				// null value and not optional or nillable
				throw new com.obtazo.android.serializer.exception.SerializerException(
						String.format("Element %s is must not be NULL as"
								+ " it is neither optional nor nillable.", name));
			}
		}

		// do nothing
		return false;
	}
}
