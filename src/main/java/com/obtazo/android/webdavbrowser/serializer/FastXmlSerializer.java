package com.obtazo.android.webdavbrowser.serializer;

import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElementWrapper;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class offers (sort of) XML serialization functionality in the way JAXB does it, driven by annotations on
 * fields and getter methods.
 * 
 */
public class FastXmlSerializer {
	private static final String LOG_TAG = FastXmlSerializer.class.getSimpleName();

	/**
	 * Constants for integer to check, what type of node should written for object values
	 */
	private static final int NODETYPE_SKIP = -1;
	private static final int NODETYPE_VALUE = 0;
	private static final int NODETYPE_ATTRIBUTE = 1;
	private static final int NODETYPE_ELEMENT = 2;
	private static final int NODETYPE_NILLED = 3;

	/**
	 * Per-class caches of the serializable getter methods and fields, keyed by class name
	 */
	private static Hashtable<String, HashSet<MethodInfo>> sMethodInfos = new Hashtable<String, HashSet<MethodInfo>>();
	private static Hashtable<String, HashSet<FieldInfo>> sFieldInfos = new Hashtable<String, HashSet<FieldInfo>>();

	/**
	 * The main entry for serialization.<br>
	 * Behaviors like field naming, annotations are used like in JAXB XML binding
	 * 
	 * @see XmlElement
	 * @see XmlAttribute
	 * @see XmlValue
	 * @see XmlElementWrapper
	 * @see XmlElements
	 * 
	 * @param w
	 *            The Writer instance where the XML is serialized to.
	 * @param nodeName
	 *            The XML node name, which will beeing wrapped around data structure
	 * @param nameSpace
	 *            The namespace this node should beeing wrapped in. Leave iot null for no namespace set.
	 * @param o
	 *            The object instance, which should be written as XML to the writer instance
	 * @param c
	 *            The class type of this object
	 * @param fieldAnnos
	 *            Annotation of the field on top of this object or an empty array (Leave it always with an array of
	 *            length 0)
	 * @return true
	 * @throws SerializerException
	 *             Thrown in case, serializing fails.
	 */
	public static boolean serialize(Writer w, String nodeName, String nameSpace, Object o, Class<?> c,
			Annotation[] fieldAnnos) throws SerializerException {
		// One map is created per call and shared through the whole recursion, including the name
		// helpers.
		HashMap<String, String> refIdMap = new HashMap<String, String>();

		try {
			Log.v(LOG_TAG, "Start serialization: " + nodeName);
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version='1.0' standalone='yes' ?>\n");
			w.append(sb);
			return serializeNode(w, nodeName, nameSpace, o, c, fieldAnnos, refIdMap);
		} catch (IOException e) {
			// This wraps writer failures, while a SerializerException from below passes through
			// unchanged.
			throw new SerializerException(e.getMessage(), e);
		} finally {
			Log.v(LOG_TAG, "Finish serialization: " + nodeName);
		}
	}

	/**
	 * Writes a string to the given writer object but escaping all characters, which needs to be escaped according the
	 * XML specification (such as &, <,> and "), as well as control and non-ASCII characters.
	 * 
	 * @param w
	 *            The writer instance, where the String needs to be writtein to
	 * @param s
	 *            The string, which content should be escaped and written to the writer
	 * @return false if the string is null, true otherwise
	 * @throws IOException
	 */
	protected static boolean writeEscapedXmlString(Writer w, CharSequence s) throws IOException {
		// Null writes nothing and returns false. Attribute writing ignores the result, so a null
		// string becomes empty content.
		if (s == null) {
			return false;
		}

		int len = s.length();
		char c;

		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			switch (c) {
			case '&':
				w.append("&amp;");
				break;
			case '<':
				w.append("&lt;");
				break;
			case '>':
				w.append("&gt;");
				break;
			case '"':
				w.append("&quot;");
				break;
			default:
				// Control characters and everything above ASCII become decimal references. For
				// example, tab (9) gives "&#9;" and 'é' (233) gives "&#233;". Apostrophes pass
				// unchanged, since attribute values written here are delimited by double quotes.
				if (c < 32) {
					w.append("&#").append(Integer.toString(c)).append(";");
				} else if (Character.isHighSurrogate(c) && (i + 1 < len) && Character.isLowSurrogate(s.charAt(i + 1))) {
					w.append("&#").append(Integer.toString(Character.toCodePoint(c, s.charAt(++i)))).append(";");
				} else if (c > 127) {
					w.append("&#").append(Integer.toString(c)).append(";");
				} else {
					// This should be the usual case.
					w.append(c);
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Check if the given object and it's class is a simple type, which could be written as a single node in some way.
	 * (as String, numbers and so on)
	 * 
	 * @param o
	 *            The object, which type needs to be checked
	 * @param c
	 *            The class of the given object, which should set in 'o' before
	 * @return true in case, the given object is one of these supported types or false, if not
	 */
	protected static boolean isSimpleType(Object o, Class<?> c) {
		// They have been grouped together for better readbility

		// first check Strings
		if (c.equals(String.class)) {
			return true;
		}
		if (c.equals(StringBuffer.class)) {
			return true;
		}

		// second check special array types (char and byte)
		if (c.equals(char[].class)) {
			return true;
		}
		if (c.equals(byte[].class)) {
			return true;
		}

		// third check the primitives
		if (c.isPrimitive()) {
			return true;
		}
		if (c.equals(Boolean.class)) {
			return true;
		}

		// integers and longs
		if (c.equals(Integer.class)) {
			return true;
		}
		if (c.equals(Long.class)) {
			return true;
		}

		// double and float
		if (c.equals(Double.class)) {
			return true;
		}
		if (c.equals(Float.class)) {
			return true;
		}

		// Enums should be inheriting for 'Enum' but if the Enum's are defined as sub-classes they don't match any more;
		// That's why we need to check here for instance and class together.
		if (c.equals(Enum.class) || o instanceof Enum) {
			return true;
		}
		// Anything not listed here is treated as complex. This list must match writeSimpleType,
		// because callers test with this method and then write with that one without checking its
		// result. Short, Byte and Character wrappers are not listed, so a value declared with one
		// of those types takes the object path.
		return false;
	}

	/**
	 * Writes an object into the writer instance referenced in 'w'. The object is checked to one of the supported types
	 * and is written the XML-like.
	 * 
	 * @param w
	 *            The writer instance where the object should be written to.
	 * @param o
	 *            The object instance, which should be written.
	 * @param c
	 *            The object class, which should be set in 'o' before.
	 * @return true in case, the object is written or false if the content isn't one of the 'simpleTypes'
	 * @throws IOException
	 *             This exception is thrown, in case writing and accessing the object fails.
	 */
	protected static boolean writeSimpleType(Writer w, Object o, Class<?> c) throws IOException {
		// They have been grouped together for better readbility

		// first check Strings
		if (c.equals(String.class)) {
			return writeEscapedXmlString(w, (String) o);
		}
		if (c.equals(StringBuffer.class)) {
			return writeEscapedXmlString(w, o.toString());
		}

		// second check special array types (char and byte)
		if (c.equals(char[].class)) {
			return writeEscapedXmlString(w, new String((char[]) o));
		}
		if (c.equals(byte[].class)) {
			return writeBase64(w, (byte[]) o);
		}

		// third check the primitives
		if (c.isPrimitive()) {
			// A primitive class here comes from a field or getter type, while the value itself
			// arrives boxed. toString therefore gives its plain text, for example 42 or 1.5.
			w.write(o.toString());
			return true;
		}

		if (c.equals(Boolean.class)) {
			w.write(((Boolean) o).toString());
			return true;
		}

		// integers and longs
		if (c.equals(Integer.class)) {
			w.write(((Integer) o).toString());
			return true;
		}
		if (c.equals(Long.class)) {
			w.write(((java.lang.Long) o).toString());
			return true;
		}

		// double and float
		if (c.equals(Double.class)) {
			w.write(((java.lang.Double) o).toString());
			return true;
		}
		if (c.equals(Float.class)) {
			w.write(((java.lang.Float) o).toString());
			return true;
		}

		// Enums should be inheriting for 'Enum' but if the Enum's are defined as sub-classes they don't match any more;
		// That's why we need to check here for instance and class together.
		if (c.equals(Enum.class) || o instanceof Enum) {
			return writeEscapedXmlString(w, o.toString());
		}
		return false;
	}

	/**
	 * Writes a byte array as BASE64 encoded string to the given writer instance.
	 * 
	 * @param w
	 *            The writer instance, where the content should be written
	 * @param ba
	 *            The byte array, which should be converted and appended.
	 * @return true in case encoding was possible; an exception occurring while encoding is thrown as IOException.
	 */
	private static boolean writeBase64(Writer w, byte[] ba) throws IOException {
		try {
			// Any encoding exception is passed on as an IOException, and whatever was already
			// written to w stays.
			Base64Coder.encode(w, ba);
			return true;
		} catch (Exception ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	/**
	 * This method is used to write a given object instance's and class's XML representation into the writer object. It
	 * is separated in three major node types: simple types, arrays, iterable.<br>
	 * The given object instance, as already simple type as described in {@link #isSimpleType(Object, Class)} is written
	 * directly to the writer object.<br>
	 * If the given object is an instance of an array, the serializeArrayNode-function is called. All complex types like
	 * objects, which are not arrays or iterables, are passed to
	 * {@link #serializeObjectNode(Writer, Object, Class, Annotation[], boolean, Map)}
	 * 
	 * @param w
	 *            XML output stream, where the serialized object is written to
	 * @param o
	 *            The serialized object instance
	 * @param c
	 *            The object class (needed to support validation e.g. in subclasses)
	 * @param fieldAnnos
	 *            Object field annotations, needed for serialization mode (in case of missing elements)
	 * @param refIdMap
	 *            Reference ID map, for avoiding endless recursions
	 * @return true in case everything has been written to the output
	 * @throws SerializerException
	 * @throws IOException
	 * @see #serializeArrayNode(Writer, Object, Class, Class, Annotation[], Map)
	 * @see #serializeObjectNode(Writer, Object, Class, Annotation[], boolean, Map)
	 */
	protected static boolean serializeValueNode(Writer w, Object o, Class<?> c, Annotation[] fieldAnnos,
			Map<String, String> refIdMap) throws SerializerException, IOException {
		// Simple types are tested by writing them. False means nothing was written, and the value
		// is then handled as an array, Iterable or object, with no surrounding tag.
		if (o == null) {
			return true;
		}
		if (writeSimpleType(w, o, c)) {
			return true;
		}

		if (c.isArray()) {
			return serializeArrayNode(w, o, c, c.getComponentType(), fieldAnnos, refIdMap);
		}
		if (o instanceof Iterable<?>) {
			// Only @XmlElements on the member can name the items of an Iterable; without it, this
			// throws.
			for (Annotation a : fieldAnnos) {
				if (a instanceof XmlElements) {
					return serializeXmlArrayNode(w, o, c, ((XmlElements) a).value(), refIdMap);
				}
			}
			throw new SerializerException(String.format("Iteratable object %s required @XmlElements annotation",
					c.getName()));
		}
		return serializeObjectNode(w, o, c, fieldAnnos, false, refIdMap);
	}

	/**
	 * Serializes given object instance with the given object class. Each object node is wrapped inner a node as named
	 * by 'nodeName'. If the object node is an array instance or iterable and no XmlElementWrapper is defined on that
	 * object, all array children are put directly as defined in their XmlElement definition as child nodes to the
	 * parent.<br>
	 * If the object is neither an array nor an iterable, the value- and/or objectNode is called wrapped in the nodeName
	 * node.
	 * 
	 * @param w
	 *            The output writer, the content should be written to
	 * @param nodeName
	 *            The XML node name, which should be set to the content of this object
	 * @param nameSpace
	 *            The name space which value should be set in the namespace attribute for this serialized object
	 * @param o
	 *            The object instance, which should be serialized
	 * @param c
	 *            The class of the serialized object
	 * @param fieldAnnos
	 *            Annotation of the field, which contains this object (or empty array, if none shoul be given)
	 * @param refIdMap
	 *            A map, which contains ID references to serialized object, which are recursive objects
	 * @return true in case of no exception occured
	 * @throws SerializerException
	 * @throws IOException
	 */
	protected static boolean serializeNode(Writer w, String nodeName, String nameSpace, Object o, Class<?> c,
			Annotation[] fieldAnnos, Map<String, String> refIdMap) throws SerializerException, IOException {
		boolean isArray = (c.isArray() || inherits(c, Collection.class));

		// search for elementWrapper
		XmlElementWrapper elemWrap = null;
		// If several @XmlElementWrapper annotations are present, the last one wins. fieldAnnos
		// must not be null.
		for (int i = 0; i < fieldAnnos.length; ++i) {
			Annotation a = fieldAnnos[i];
			if (a instanceof XmlElementWrapper) {
				elemWrap = (XmlElementWrapper) a;
			}
		}

		// Arrays and Collections without @XmlElementWrapper write their items straight into the
		// parent element, with no tag of their own. An Iterable that is not a Collection still
		// gets its own tag, because isArray tests only for Collection.
		boolean isValueNode = (isArray && (elemWrap == null));
		String valueOpenAppend = "";

		// in case of an value node tag, this method will not be responsible for its creation
		if (!isValueNode) {
			w.append("<").append(nodeName);
			// The namespace goes only on this node, because nested nodes are always opened with a
			// null namespace.
			if (nameSpace != null) {
				w.append(" xmlns=\"").append(nameSpace).append("\"");
			}

			valueOpenAppend = ">";
		}

		try {
			// Serializes simple type element's and writes them to the stream
			if (isSimpleType(o, c)) {
				w.append(valueOpenAppend);
				writeSimpleType(w, o, c);
				return true;
			}

			if (c.isArray()) {
				w.append(valueOpenAppend);
				return serializeArrayNode(w, o, c, c.getComponentType(), fieldAnnos, refIdMap);
			}

			if (o instanceof Iterable<?>) {
				w.append(valueOpenAppend);
				for (Annotation a : fieldAnnos) {
					if (a instanceof XmlElements) {
						return serializeXmlArrayNode(w, o, c, ((XmlElements) a).value(), refIdMap);
					}
				}
				throw new SerializerException(String.format("Iteratable object %s required @XmlElements annotation",
						c.getName()));
			}

			// Attributes are written into the opening tag, the child elements after it
			boolean hasAttributes = serializeObjectNode(w, o, c, fieldAnnos, true, refIdMap);
			// The attribute pass above writes into the start tag, which is still open, and only
			// this '>' ends it. serializeObjectNode always returns true, so the element pass below
			// always runs.
			w.append(valueOpenAppend);
			if (hasAttributes) {
				serializeObjectNode(w, o, c, fieldAnnos, false, refIdMap);
			}
		} finally {
			// Close the node unless it is a value node
			if (!isValueNode) {
				// This runs in finally, so the closing tag is written even when the contents
				// throw. Value nodes get no tag here because their items belong directly to the
				// parent element.
				w.append("</").append(nodeName).append(">\n");
			}
		}
		return true;
	}

	/**
	 * Writes each object inner the array instance as XML document. The resulting XML element will not be wrapped in
	 * any element and must be surrounded by the caller
	 * 
	 * @param w
	 *            The writer, where the serialized content should be written into
	 * @param o
	 *            The object instance of the array
	 * @param c
	 *            The class type of the array
	 * @param componentType
	 *            The component type of the array, used for naming each element
	 * @param fieldAnnos
	 *            Array objectField annotations
	 * @param refIdMap
	 *            Reference ID map, for avoiding endless recursions
	 * @return true in case everything has been written to the output
	 * @throws SerializerException
	 *             This exception will be thrown, if getting content from the object instance fails
	 * @throws IOException
	 */
	protected static boolean serializeArrayNode(Writer w, Object o, Class<?> c, Class<?> componentType,
			Annotation[] fieldAnnos, Map<String, String> refIdMap) throws SerializerException, IOException {

		// Every item is named after the declared component type but serialized with its runtime
		// class. Primitive items are read boxed, and null items produce no element.
		String serialName = XmlSerializeHelper.getArrayComponentName(componentType, refIdMap);

		boolean nillAll = true;
		for (int i = 0; i < Array.getLength(o); ++i) {
			Object item = Array.get(o, i);
			if (item != null) {
				nillAll = (nillAll ? false : nillAll);
				serializeNode(w, serialName, null, item, item.getClass(), new Annotation[0], refIdMap);
			}
		}

		return true;
	}

	/**
	 * Serializes XML arrays or iterables, which are specified by each element definition. So inner @XmlElements
	 * annotation, certain behavior can be defined for each type of content in array.<br>
	 * The content of the array is not mixed and it is searched for every instance to check, what type of XmlElement
	 * definition matches it's content.<br>
	 * So every array object must be instance of at least one XmlElement definition. Otherwise a
	 * SerializerNodeMismatchException is thrown.<br>
	 * This method will reduce re-matching of element types by providing an map cache, which maps class instances to
	 * it's matching XmlElement defintions<br>
	 * The resulting code is not perfect, as this method doesn't check if all definitions are used
	 * 
	 * @param w
	 *            The writer, where the serialized content should be written into
	 * @param o
	 *            The object instance of the array or iterable
	 * @param c
	 *            The iteral class, which is instance of o and needs to be serialized
	 * @param elements
	 *            The full array of XmlElement objects, which are possible for that element
	 * @param refIdMap
	 *            The REFERENCE ID map for avoiding serializing the same items more than once. Must never be NULL!
	 * @return true in case everything has been written to the output
	 * @throws SerializerException
	 *             Thrown in case, an element couldn't be matched against an XmlElement definition or couldn't be
	 *             serialized
	 * @throws IOException
	 */
	protected static boolean serializeXmlArrayNode(Writer w, Object o, Class<?> c, XmlElement[] elements,
			Map<String, String> refIdMap) throws SerializerException, IOException {

		Map<String, String> classCompNames = new HashMap<String, String>();
		Map<String, XmlElement> classElements = new HashMap<String, XmlElement>();

		String elementClassName;
		String serialName;
		XmlElement element;

		// Null items are skipped. The first @XmlElements entry whose type accepts the item wins,
		// so an entry for a subclass must come before the entry for its superclass. Matches and
		// names are cached per runtime class name, and only for this call.
		for (Object item : (Iterable<?>) o) {
			if (item == null) {
				continue;
			}

			Class<?> type = item.getClass();
			elementClassName = type.getName();

			serialName = classCompNames.get(elementClassName);
			if (serialName == null) {
				element = classElements.get(elementClassName);
				if (element == null) {
					for (int i = 0; i < elements.length; ++i) {
						if (elements[i].type().isInstance(item)) {
							element = elements[i];
							classElements.put(elementClassName, element);
							break;
						}
					}
				}

				if (element != null) {
					serialName = XmlSerializeHelper.getIterableComponentName(type, element, refIdMap);
					if (serialName != null) {
						classCompNames.put(elementClassName, serialName);
					}
				}
			}

			boolean serialized = (serialName == null ? false : serializeNode(w, serialName, null, item,
					item.getClass(), new Annotation[0], refIdMap));
			// If no name was resolved, a SerializerNodeMismatchException is thrown.
			if (!serialized) {
				throw new SerializerNodeMismatchException(String.format("Content of iterable \"%s\" "
						+ "doesn't match the annotation \"%s\" in \"%s\".", type.toString(), c.toString(), c.getName()));
			}
		}

		return true;
	}

	/**
	 * Serializes field types of the object and it's superclasses according to XmlAttribute, XmlValue and XmlElement
	 * definitions. Each field is serialized to an child XML element which name could be defined by XmlAttribute,
	 * XmlValue or XmlElement annotation.
	 * 
	 * @param w
	 *            The writer, where the output should be written to
	 * @param o
	 *            The object instance which should be serialized
	 * @param c
	 *            The class of this object (needed to support validation for subclasses)
	 * @param fieldAnnos
	 *            The annotations of this object as defined by the parent element (might be null in case of no
	 *            properties or simple objects)
	 * @param getAttributeOnly
	 *            Instruction to serialize XML attributes on this object, as XML attributes are defined to be serialized
	 *            before any XML element
	 * @param refIdMap
	 *            The REFERENCE ID map for avoiding serializing the same items more than once. Must never be NULL!
	 * @return true
	 * @throws SerializerException
	 * @throws IOException
	 */
	protected static boolean serializeObjectNode(Writer w, Object o, Class<?> c, Annotation[] fieldAnnos,
			boolean getAttributeOnly, Map<String, String> refIdMap) throws SerializerException, IOException {
		// Serialize the superclass members first, skipping Object
		final Class<?> superclass = c.getSuperclass();
		// Superclass members are written before this class's own in both passes, and each pass
		// recurses up the same chain.
		if ((superclass != null) && (!superclass.equals(Object.class)) && (!superclass.equals(c))) {
			serializeObjectNode(w, o, superclass, fieldAnnos, getAttributeOnly, refIdMap);
		}

		final int REFLECTION_MODE = XmlSerializeHelper.getAccessFlags(c);
		final String className = c.getName();

		Field fld;
		Annotation[] fieldAnnotations;
		String fieldName;
		Object value;
		Class<?> type;
		int nodeType;

		// Cache the serializable fields of this class
		HashSet<FieldInfo> fields = sFieldInfos.get(className);
		// The member list is built once per class name and then reused, so names resolved with the
		// first call's refIdMap stay fixed for later calls. The get and the put are separate
		// Hashtable calls, so concurrent first calls may each build a set.
		if (fields == null) {
			FieldInfo fieldInfo;
			fields = new HashSet<FieldInfo>();

			Field[] fieldArray = c.getDeclaredFields();
			for (Field currField : fieldArray) {
				// First check, if the field semantic allows the field to be serialized
				if (!XmlSerializeHelper.isSerializableField(currField, REFLECTION_MODE)) {
					continue;
				}

				if (currField.isEnumConstant()) {
					// Enum field won't be serialized
					continue;
				}

				// Synthetic fields include the hidden reference an inner class keeps to its
				// enclosing instance. Writing that field would walk into the outer object.
				if (currField.isSynthetic()) {
					continue;
				}

				// Static fields belong to the class, not to the instance being written.
				if ((currField.getModifiers() & Modifier.STATIC) != 0) {
					continue;
				}

				// The ValueNodeTypeProcessor constructor throws on conflicting annotations. That
				// aborts the first serialization of this class before the cache entry is stored,
				// so every later call fails the same way.
				fieldInfo = new FieldInfo();

				fieldAnnotations = currField.getAnnotations();
				fieldInfo.mFieldName = XmlSerializeHelper.getFieldName(currField, fieldAnnotations, refIdMap);
				fieldInfo.mField = currField;
				fieldInfo.mValueNodeTypeProcessor = new ValueNodeTypeProcessor(fieldAnnotations);
				fields.add(fieldInfo);
			}
			sFieldInfos.put(className, fields);
		}

		// Output order follows HashSet iteration. FieldInfo and MethodInfo define no equals or
		// hashCode, so members are not written in declaration order, and the order may differ
		// between runs.
		for (FieldInfo p2 : fields) {
			fld = p2.mField;

			fieldAnnotations = fld.getAnnotations();
			try {
				fld.setAccessible(true);
				value = fld.get(o);
				type = fld.getType();

				nodeType = p2.mValueNodeTypeProcessor.getObjectValueNodeType(value == null);
				// In the attribute pass, an @XmlValue member adds its own attributes to this
				// element's start tag; its content is written in the element pass. The element
				// pass writes every node type except attributes, so element, nilled and value
				// output always follows the '>'.
				if (getAttributeOnly && nodeType == NODETYPE_VALUE) {
					// Collect the attributes of the value object as well
					serializeObjectNode(w, value, type, fieldAnnotations, true, refIdMap);
				} else if ((getAttributeOnly && (nodeType == NODETYPE_ATTRIBUTE))
						|| (!getAttributeOnly && (nodeType != NODETYPE_ATTRIBUTE))) {

					serializeObjectValueNode(w, p2.mFieldName, value, type, fieldAnnotations, nodeType, refIdMap);
				}
			} catch (IllegalAccessException ex) {
				// There was an error, caused by incorrect field object settings
				String msg = String.format("Failed to access public field: %s of type %s in %s", fld.getName(),
						fld.getClass().getName(), c.getName());
				Log.w(LOG_TAG, msg);
				throw new SerializerException(msg, ex);
			}
		}

		Method method;
		HashSet<MethodInfo> methods = sMethodInfos.get(className);
		if (methods == null) {
			MethodInfo methodInfo;
			methods = new HashSet<MethodInfo>();

			// Iterate over all declared methods of this class
			Method[] methodArray = c.getDeclaredMethods();

			for (Method currMethod : methodArray) {
				if (!XmlSerializeHelper.isGetterMethod(currMethod)) {
					continue;
				}

				if (!XmlSerializeHelper.isSerializableMethod(currMethod, REFLECTION_MODE)) {
					continue;
				}

				fieldAnnotations = currMethod.getAnnotations();

				methodInfo = new MethodInfo();
				methodInfo.mMethod = currMethod;
				methodInfo.mMethodName = XmlSerializeHelper.getPropertyName(currMethod, fieldAnnotations, refIdMap);
				methodInfo.mValueNodeTypeProcessor = new ValueNodeTypeProcessor(fieldAnnotations);
				methods.add(methodInfo);
			}

			sMethodInfos.put(className, methods);
		}

		// Iterate over all getter methods of that list
		for (MethodInfo p2 : methods) {
			method = p2.mMethod;
			fieldAnnotations = method.getAnnotations();
			type = method.getReturnType();
			fieldName = p2.mMethodName;

			try {
				method.setAccessible(true);
				// A null argument array invokes the getter with no arguments. The getter runs on
				// every serialization, so any side effects it has repeat each time.
				value = method.invoke(o, (Object[]) null);
				nodeType = p2.mValueNodeTypeProcessor.getObjectValueNodeType(value == null);

				if (getAttributeOnly && nodeType == NODETYPE_VALUE) {
					// Check for object node, even if we are serialising just attributes on that
					// element
					serializeObjectNode(w, value, type, fieldAnnotations, true, refIdMap);
					continue;
				}

				if ((getAttributeOnly && (nodeType == NODETYPE_ATTRIBUTE))
						|| (!getAttributeOnly && (nodeType != NODETYPE_ATTRIBUTE))) {

					serializeObjectValueNode(w, fieldName, value, type, fieldAnnotations, nodeType, refIdMap);
				}
			} catch (SecurityException ex) {
				throw new SerializerException(String.format("Failed to access public getter: %s of type %s in %s",
						method.getName(), method.getClass().getName(), c.getName()), ex);
			} catch (IllegalArgumentException ex) {
				throw new SerializerException(String.format("Failed to access public getter: %s of type %s in %s",
						method.getName(), method.getClass().getName(), c.getName()), ex);
			} catch (IllegalAccessException ex) {
				throw new SerializerException(String.format("Failed to access public getter: %s of type %s in %s",
						method.getName(), method.getClass().getName(), c.getName()), ex);
			} catch (InvocationTargetException ex) {
				throw new SerializerException(String.format(
						"Internal error accessing getter method: %s of type %s in %s: %s", method.getName(),
						method.getClass().getName(), c.getName(), ex.getMessage()), ex);
			} catch (SerializerException sx) {
				// Rethrow Serializer Exceptions (No need to handle them in the caller's')
				throw sx;
			} catch (Exception ix) {
				// This also catches IOException from the writer and runtime exceptions from nested
				// calls. In the getter loop those therefore surface as SerializerException, while
				// in the field loop an IOException propagates as is. SerializerException is caught
				// earlier and rethrown unwrapped.
				throw new SerializerException(String.format("Internal error: %s ", ix.getMessage()), ix);
			}
		}

		return true;
	}

	/**
	 * Serializes a field or property inner an object, which could be serialized as XML attribute, value or element.
	 * This method writes object values according to the field or property annotations specified as nodeType
	 * 
	 * @param w
	 *            the writer instance where the content should be written to
	 * @param fieldName
	 *            The field or property name, where the content is handled for
	 * @param value
	 *            The value object, which should be serialized
	 * @param type
	 *            The value's class
	 * @param fieldAnnotations
	 *            The annotations of this field or property
	 * @param nodeType
	 *            The node type for this object's values as retrieved from the node type processor
	 * @param refIdMap
	 *            The REFERENCE ID map for avoiding serializing the same items more than once. Must never be NULL!
	 * @return true in case the serialization was ok, or when the object was skipped; false for an unknown node type
	 * @throws SerializerException
	 */
	protected static boolean serializeObjectValueNode(Writer w, String fieldName, Object value, Class<?> type,
			Annotation[] fieldAnnotations, int nodeType, Map<String, String> refIdMap) throws SerializerException,
			IOException {
		switch (nodeType) {
		case NODETYPE_VALUE:
			return serializeValueNode(w, value, type, fieldAnnotations, refIdMap);
		case NODETYPE_ATTRIBUTE:
			if (!isSimpleType(value, type)) {
				throw new SerializerException("Cannot serialize complex type into XML attribute node.");
			}

			// The value is delimited by double quotes, which writeEscapedXmlString escapes. A
			// required attribute with a null String value comes out as name="", because a null
			// string writes nothing.
			w.append(" ").append(fieldName).append("=\"");
			if (value != null) {
				writeSimpleType(w, value, type);
			}
			w.append("\"");
			return true;
		case NODETYPE_ELEMENT:
			return serializeNode(w, fieldName, null, value, type, fieldAnnotations, refIdMap);
		case NODETYPE_NILLED:
			// This element is self-closing and declares its own xsi namespace. Unlike closed
			// elements, it is not followed by a newline.
			w.append("<").append(fieldName).append(" xsi:nil=\"true\"").append(
					" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" />");
			return true;
		// Skipping writes nothing and still counts as success.
		case NODETYPE_SKIP:
			return true;
		default:
			return false;
		}
	}

	/**
	 * True when a is b or a subtype of b, for example ArrayList against Collection.
	 */
	private static boolean inherits(Class<?> a, Class<?> b) {
		return a.equals(b) || (b.isAssignableFrom(a));
	}

	/**
	 * Cached serialization information for a field: the field itself, its XML name and its node type processor. This
	 * class will be filled up during the first serialization of a class and taken from the cache afterwards.
	 * 
	 */
	private static class FieldInfo {
		public Field mField;
		public String mFieldName;
		public ValueNodeTypeProcessor mValueNodeTypeProcessor = null;
	}

	/**
	 * Cached serialization information for a getter method: the method itself, its XML name and its node type
	 * processor. This class will be filled up during the first serialization of a class and taken from the cache
	 * afterwards.
	 * 
	 */
	private static class MethodInfo {
		public Method mMethod;
		public String mMethodName;
		public ValueNodeTypeProcessor mValueNodeTypeProcessor = null;
	}

	/**
	 * Processes the given annotation and decides, which node type should be used to serialize this property or object.
	 * 
	 */
	private static class ValueNodeTypeProcessor {
		private XmlElement xmlElementAnnotation = null;
		private XmlAttribute xmlAttributeAnnotation = null;
		private XmlValue xmlValueAnnotation = null;

		private boolean isAttributeRequired = false;
		private boolean isElementRequired = false;
		private boolean isElementNillable = false;

		/**
		 * This constructor will initialize the 'nodeTypeProcessor' by searching the
		 * {@link XmlElement}/{@link XmlAttribute}/{@link XmlValue} annotations
		 * 
		 * @param fieldAnnos
		 *            Annotations, available for that field
		 * @throws SerializerException
		 *             this exception will be thrown, if multiple annotation types have been found.
		 */
		public ValueNodeTypeProcessor(Annotation[] fieldAnnos) throws SerializerException {
			// Search for all possible annotations
			int x = 0;
			// @XmlElements (plural) is not counted. @XmlElementWrapper with @XmlElements is
			// therefore accepted, while @XmlElementWrapper with @XmlElement, or any two of
			// @XmlElement, @XmlAttribute and @XmlValue, throws. The loop stops as soon as a second
			// one is seen.
			for (int i = 0; (i < fieldAnnos.length) && (x < 2); ++i) {
				Annotation a = fieldAnnos[i];
				if (a instanceof XmlElement) {
					xmlElementAnnotation = (XmlElement) a;
					x++;
				} else if (a instanceof XmlAttribute) {
					xmlAttributeAnnotation = (XmlAttribute) a;
					x++;
				} else if (a instanceof XmlValue) {
					xmlValueAnnotation = (XmlValue) a;
					x++;
				}

				if (a instanceof XmlElementWrapper) {
					x++;
				}
			}

			// Only one of these annotations (including @XmlElementWrapper) may be present
			if (x > 1) {
				throw new SerializerException("The annotations @XmlElement, @XmlAttribute "
						+ "and @XmlValue are mutually exclusive!");
			}

			// All three flags stay false when the matching annotation is absent.
			isAttributeRequired = ((xmlAttributeAnnotation != null) && (xmlAttributeAnnotation.required()));
			isElementRequired = ((xmlElementAnnotation != null) && (xmlElementAnnotation.required()));
			isElementNillable = ((xmlElementAnnotation != null) && xmlElementAnnotation.nillable());
		}

		/**
		 * Returns node type on how to use the specified annotations.
		 * 
		 * @param valueIsNull
		 *            Currently value of this field or object is NULL
		 * @return The ineteger value of the node type. The return value is one of these:
		 *         <ul>
		 *         <li>
		 *         {@link #NODETYPE_VALUE}</li>
		 *         <li>
		 *         {@link #NODETYPE_ATTRIBUTE}</li>
		 *         <li>
		 *         {@link #NODETYPE_ELEMENT}</li>
		 *         <li>
		 *         {@link #NODETYPE_NILLED}</li>
		 *         <li>
		 *         {@link #NODETYPE_SKIP}</li>
		 *         </ul>
		 * @throws SerializerException
		 *             This exception is thrown in case the XmlElement has been declared as required but not nillable
		 *             and it's value is NULL
		 */
		public int getObjectValueNodeType(boolean valueIsNull) throws SerializerException {
			// Precedence is @XmlValue, then @XmlAttribute, then the element rules. An unannotated
			// member is written as an element when it is non-null and skipped when it is null.
			if (xmlValueAnnotation != null) {
				return NODETYPE_VALUE;
			}

			if (xmlAttributeAnnotation != null) {
				// Use attribute node type
				if (isAttributeRequired || (!valueIsNull)) {
					return NODETYPE_ATTRIBUTE;
				}

				return NODETYPE_SKIP;
			}

			// For a null element: required and not nillable throws; nillable gives an xsi:nil
			// element, whether required or not; anything else writes nothing.
			if (valueIsNull) {
				if (isElementRequired && !isElementNillable) {
					throw new SerializerException(
							"Element must not be NULL as it is neither optional " + "nor nillable.");
				}

				if (isElementNillable) {
					return NODETYPE_NILLED;
				}

				return NODETYPE_SKIP;
			}

			// Use elementNodeType
			return NODETYPE_ELEMENT;
		}
	}
}
