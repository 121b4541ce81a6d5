/*
 * Writes an object graph to a Writer as XML by reflection. serialize writes the XML declaration
 * and hands the root to serializeNode, which opens a tag and chooses by type: simple values become
 * text, arrays and Iterables become one child node per item, and other objects go through
 * serializeObjectNode twice, first to add attributes inside the still-open start tag and then to
 * write child elements. ValueNodeTypeProcessor reads each field's or getter's annotations and
 * decides whether the value is written as text, an attribute, an element, a nil element or not at
 * all. Field and getter metadata are cached per class name in static tables shared by every call.
 * A fresh renamedTypes map is passed down each call and handed to XmlSerializeHelper whenever a
 * name is resolved.
 */
package com.obtazo.android.serializer;

import android.text.TextUtils;
import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

public class FastXmlSerializer {
	private static final String LOG_TAG = FastXmlSerializer.class.getSimpleName();

	/**
	 * Getter metadata keyed by class name. It is filled the first time a type is serialized and
	 * never cleared, so later calls reuse the names and processors built then.
	 */
	private static Hashtable<String, HashSet<MethodInfo>> sMethodInfos = new Hashtable<String, HashSet<MethodInfo>>();
	/**
	 * Field metadata, cached under the same rules as the getter table above.
	 */
	private static Hashtable<String, HashSet<FieldInfo>> sFieldInfos = new Hashtable<String, HashSet<FieldInfo>>();

	/**
	 * Codes returned by ValueNodeTypeProcessor.getObjectValueNodeType and switched on in
	 * serializeObjectValueNode.
	 */
	private static final int NODETYPE_SKIP = -1;
	private static final int NODETYPE_VALUE = 0;
	private static final int NODETYPE_ATTRIBUTE = 1;
	private static final int NODETYPE_ELEMENT = 2;
	private static final int NODETYPE_NILLED = 3;

	/**
	 * Entry point. A null namespace writes no xmlns attribute, and any IOException from the writer
	 * is rethrown wrapped in a SerializerException.
	 */
	public static boolean serialize(Writer writer, String nodeName, String namespace,
			Object obj, Class<?> type, Annotation[] annotations) throws SerializerException {
		// Created once per call and threaded through every recursive step, so all name lookups
		// within one document share it.
		Map<String, String> renamedTypes = new HashMap<String, String>();
		try {
			Log.v(LOG_TAG, "Start serialization: " + nodeName);
			writer.append("<?xml version='1.0' standalone='yes' ?>\n");
			return serializeNode(writer, nodeName, namespace, obj, type, annotations, renamedTypes);
		} catch (IOException e) {
			throw new SerializerException(e.getMessage(), e);
		} finally {
			Log.v(LOG_TAG, "Finish serialization: " + nodeName);
		}
	}

	/**
	 * Writes the specified text, escaping it for XML. The characters
	 * &lt;, &gt;, &amp; and " are replaced by their entities; characters
	 * below the space character or above 127 are written as decimal
	 * numeric character references.
	 *
	 * @param writer the writer to write the escaped text to.
	 * @param text   the text to escape.
	 * @return false if the text is null, true otherwise
	 * @throws IOException
	 */
	protected static boolean writeEscapedXmlString(Writer writer, CharSequence text) throws IOException {

		if (text == null) {
			return false;
		}
		int length = text.length();
		for (int i = 0; i < length; i++) {

			char c = text.charAt(i);
			switch (c) {
			case '<':
				writer.append("&lt;");
				break;
			case '>':
				writer.append("&gt;");
				break;
			case '&':
				writer.append("&amp;");
				break;
			case '"':
				writer.append("&quot;");
				break;
			default:
				// Control characters and anything above 127 become decimal references; for
				// example, a tab (9) becomes "&#9;" and 'é' (233) becomes "&#233;". Single quotes
				// are left as they are, since attribute values are written inside double quotes.
				if (c < ' ') {
					writer.append("&#").append(Integer.toString(c)).append(";");
				} else if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1))) {
					// A valid surrogate pair becomes one reference for the whole code point. For
					// example, 0xD83D followed by 0xDE00 gives "&#128512;", and ++i consumes the
					// low half. A lone surrogate falls through to the c > 127 branch below.
					writer.append("&#").append(Integer.toString(Character.toCodePoint(c, text.charAt(++i)))).append(";");
				} else if (c > 127) {
					writer.append("&#").append(Integer.toString(c)).append(";");
				} else {
					writer.append(c);
				}
			}
		}
		return true;
	}

	/**
	 * Decides from the declared type whether a value is written as plain text. Only the listed
	 * wrappers count. Enums are caught through obj instanceof Enum, so a null value of a concrete
	 * enum type is not simple.
	 */
	protected static boolean isSimpleType(Object obj, Class<?> type) {
		if (type.equals(String.class)) {
			return true;
		} else if (type.equals(StringBuffer.class)) {
			return true;
		} else if (type.equals(char[].class)) {
			return true;
		} else if (type.equals(byte[].class)) {
			return true;
		} else if (type.isPrimitive()) {
			return true;
		} else if (type.equals(Boolean.class)) {
			return true;
		} else if (type.equals(Integer.class)) {
			return true;
		} else if (type.equals(Long.class)) {
			return true;
		} else if (type.equals(Double.class)) {
			return true;
		} else if (type.equals(Float.class)) {
			return true;
		} else if (type.equals(Enum.class) || obj instanceof Enum) {
			return true;
		}

		return false;
	}

	/**
	 * Checks types in the same order as isSimpleType. It returns false when nothing matched or
	 * when a String value is null.
	 */
	protected static boolean writeSimpleType(Writer writer, Object obj, Class<?> type) throws IOException {
		if (type.equals(String.class)) {
			return writeEscapedXmlString(writer, (String) obj);
		} else if (type.equals(StringBuffer.class)) {
			return writeEscapedXmlString(writer, obj.toString());
		} else if (type.equals(char[].class)) {
			return writeEscapedXmlString(writer, new String((char[]) obj));
		} else if (type.equals(byte[].class)) {
			return writeBase64(writer, (byte[]) obj);
		} else if (type.isPrimitive()) {
			// For primitive types, obj is the boxed value from reflection, so its toString is
			// written. For example, a double holding 1.0E10 becomes "1.0E10".
			writer.write(obj.toString());
			return true;
		} else if (type.equals(Boolean.class)) {
			writer.write(((Boolean) obj).toString());
			return true;
		} else if (type.equals(Integer.class)) {
			writer.write(((Integer) obj).toString());
			return true;
		} else if (type.equals(Long.class)) {
			writer.write(((Long) obj).toString());
			return true;
		} else if (type.equals(Double.class)) {
			writer.write(((Double) obj).toString());
			return true;
		} else if (type.equals(Float.class)) {
			writer.write(((Float) obj).toString());
			return true;
		} else if (type.equals(Enum.class) || obj instanceof Enum) {
			return writeEscapedXmlString(writer, obj.toString());
		}

		return false;
	}

	/**
	 * An IOException from the writer propagates, while any other exception from the encoder is
	 * reported as false without writing anything.
	 */
	private static boolean writeBase64(Writer writer, byte[] data) throws IOException {
		try {
			writer.write(Base64Coder.encode(data));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	protected static boolean serializeValueNode(Writer writer, Object obj, Class<?> type, Annotation[] annotations, Map<String, String> renamedTypes)
			throws SerializerException, IOException {
		if (writeSimpleType(writer, obj, type)) {
			return true;
		} else if (type.isArray()) {
			return serializeArrayNode(writer, obj, type, type.getComponentType(), annotations, renamedTypes);
		} else if(obj instanceof Iterable){
			// Iterables need an @XmlElements annotation to name their items; without one this
			// throws.
			for(Annotation annotation : annotations){
				if(annotation instanceof XmlElements){
					return serializeXmlArrayNode(writer, obj, type, ((XmlElements)annotation).value(), renamedTypes);
				}
			}
			throw new SerializerException(String.format("Iteratable object %s required @XmlElements annotation", type.getName()));
		} else {
			return serializeObjectNode(writer, obj, type, annotations, false, renamedTypes);
		}
	}

	/**
	 * Writes one complete element named nodeName. The start tag is left open after "<name" so that
	 * xmlns, xsi:type and attribute-pass output can be appended before ">".
	 */
	protected static boolean serializeNode(Writer writer, String nodeName, String namespace,
			Object obj, Class<?> type, Annotation[] annotations, Map<String, String> renamedTypes) throws SerializerException, IOException {
		writer.append("<").append(nodeName);
		if (namespace != null) {
			writer.append(" xmlns=\"").append(namespace).append("\"");
		}

		// The finally block writes the end tag even when a branch returns early or throws, so
		// every opened tag is closed.
		try {
			if (isSimpleType(obj, type)) {
				writer.append(">");
				// The result is ignored, so a null String yields an empty element such as
				// <name></name>.
				writeSimpleType(writer, obj, type);
			} else if (type.isArray()) {
				writer.append(">");
				return serializeArrayNode(writer, obj, type, type.getComponentType(), annotations, renamedTypes);
			} else {
				if(obj instanceof Iterable){
					writer.append(">");
					// Array and iterable items arrive here with null annotations, which is
					// replaced by an empty array. An Iterable item that is itself an Iterable
					// therefore always throws below.
					for(Annotation annotation : annotations != null ? annotations : new Annotation[0]){
						if(annotation instanceof XmlElements){
							return serializeXmlArrayNode(writer, obj, type, ((XmlElements)annotation).value(), renamedTypes);
						}
					}
					throw new SerializerException(String.format("Iteratable object %s required @XmlElements annotation", type.getName()));
				} else {
					boolean isElement = false;
					if (annotations != null) {
						for (Annotation annotation : annotations) {
							if (annotation instanceof XmlElements) {
								isElement = true;
								break;
							}
						}
					}
					
					// A plain object not marked @XmlElements gets xsi:type from
					// XmlSerializeHelper.getClassName. A null or empty name adds no type
					// attribute.
					if(!type.isArray() && !isElement){
						String className = XmlSerializeHelper.getClassName(type);
						if (!TextUtils.isEmpty(className)) {
							writer.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"").append(" xsi:type=\"").append(className).append("\"");
						}
					}
					
					// This order is required. The attribute pass must finish before ">" is
					// written, otherwise attributes would land in the element's text. The element
					// pass then writes the children.
					boolean shouldCloseTag = serializeObjectNode(writer, obj, type, annotations, true, renamedTypes);									
					writer.append(">");
					if(shouldCloseTag){
						serializeObjectNode(writer, obj, type, annotations, false, renamedTypes);
					}
				}
			}
		} finally {
			writer.append("</").append(nodeName).append(">\n");
		}
		return true;
	}

	protected static boolean serializeArrayNode(Writer writer, Object obj, Class<?> type,
			Class<?> componentType, Annotation[] annotations, Map<String, String> renamedTypes) throws SerializerException, IOException {
		// One child name is taken from the declared component type and used for every item,
		// whatever its runtime class.
		String componentName = XmlSerializeHelper.getArrayComponentName(componentType, renamedTypes);
		boolean isFirstTag = true;
		// Null items are skipped, so an array [a, null, b] produces two child elements. Each item
		// is written with its runtime class and no annotations.
		for (int index = 0; index < java.lang.reflect.Array.getLength(obj); index++) {
			Object item = java.lang.reflect.Array.get(obj, index);
			if (item == null) {
				continue;
			}

			isFirstTag = isFirstTag && false;
			serializeNode(writer, componentName, null, item, item.getClass(), null, renamedTypes);
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	protected static boolean serializeXmlArrayNode(Writer writer, Object obj, Class<?> type, XmlElement[] elements, Map<String, String> renamedTypes) throws SerializerException, IOException {

		// Both maps live only for this call. They avoid rescanning the annotations for every item
		// of a runtime class already seen.
		Map<String, String> componentNames = new HashMap<String, String>();
		Map<String, XmlElement> componentElements = new HashMap<String, XmlElement>();
		for (Object item : (Iterable) obj) {
			if (item == null) {
				continue;
			}
			
			// component names and matching annotations are cached per item type
			Class<?> itemType = item.getClass();
			String itemTypeName = itemType.getName();
			String componentName = componentNames.get(itemTypeName);
			if(componentName == null){
				XmlElement element = componentElements.get(itemTypeName);
				if(element == null){
					for(int i = 0; i<elements.length; i++){
						// The first @XmlElements entry whose type accepts the item wins, and
						// isInstance also matches subclasses. Order therefore matters: an entry
						// for Object listed first would take every item.
						if(elements[i].type().isInstance(item)){
							element = elements[i];
							componentElements.put(itemTypeName, element);
							break;
						}
					}
				}
				if(element != null){
					componentName = XmlSerializeHelper.getIterableComponentName(itemType, element, renamedTypes);
					if(componentName != null){
						componentNames.put(itemTypeName, componentName);
					}
				}
			}
			
			boolean added = false;
			if(componentName != null){
				added = serializeNode(writer, componentName, null, item, item.getClass(), null, renamedTypes);
			}
			
			// An item throws when no entry matched or when XmlSerializeHelper returned no name for
			// it.
			if(!added){
				throw new SerializerNodeMismatchException(String.format(
						"Content of iterable \"%s\" doesn't match the annotation \"%s\" in \"%s\".", 
						itemType.toString(), type.toString(), type.getName()));
			}
		}
		return true;
	}

	/**
	 * Per-field cache entry. The XML name and the annotation decision are computed once, when the
	 * type is first seen.
	 */
	private static class FieldInfo {
		public String mFieldName;
		public Field mField;
		public ValueNodeTypeProcessor mValueNodeTypeProcessor = null;
	}

	/**
	 * Per-getter counterpart of FieldInfo; the name comes from XmlSerializeHelper.getPropertyName.
	 */
	private static class MethodInfo {
		public String mMethodName;
		public Method mMethod;
		public ValueNodeTypeProcessor mValueNodeTypeProcessor = null;
	}

	/**
	 * Decides from the annotations of a field or getter how its value is
	 * written: as value, attribute, element, nil element or not at all.
	 */
	private static class ValueNodeTypeProcessor {
		private XmlElement xmlElementAnnotation = null;
		private XmlAttribute xmlAttributeAnnotation = null;
		private XmlValue xmlValueAnnotation = null;

		private boolean isAttributeRequired;
		private boolean isElementRequired;
		private boolean isElementNillable;

		/**
		 * The scan stops after finding two of the three annotations, which is enough to reject the
		 * combination. A member with none of them is treated as an element that is neither
		 * required nor nillable.
		 */
		public ValueNodeTypeProcessor(Annotation[] annotations) throws SerializerException {
			int annoFoundCount = 0;
			for (int i = 0; i < annotations.length && annoFoundCount < 2; i++) {
				Annotation annotation = annotations[i];
				if (annotation instanceof XmlElement) {
					xmlElementAnnotation = (XmlElement) annotation;
					++annoFoundCount;
				} else if (annotation instanceof XmlAttribute) {
					xmlAttributeAnnotation = (XmlAttribute) annotation;
					++annoFoundCount;
				} else if (annotation instanceof XmlValue) {
					xmlValueAnnotation = (XmlValue) annotation;
					++annoFoundCount;
				}
			}

			if (annoFoundCount > 1) {
				throw new SerializerException("The annotations @XmlElement, @XmlAttribute and @XmlValue are mutually exclusive!");
			}

			isAttributeRequired = xmlAttributeAnnotation != null && xmlAttributeAnnotation.required() == true;
			isElementRequired = xmlElementAnnotation != null ? xmlElementAnnotation.required() : false;
			isElementNillable = xmlElementAnnotation != null ? xmlElementAnnotation.nillable() : false;
		}

		public int getObjectValueNodeType(boolean isNull) throws SerializerException {
			if (xmlValueAnnotation != null) {
				return NODETYPE_VALUE;
			} else if (xmlAttributeAnnotation != null) {
				return isAttributeRequired || !isNull ? NODETYPE_ATTRIBUTE : NODETYPE_SKIP;
			} else if (isNull) {
				if (isElementRequired && !isElementNillable) {
					throw new SerializerException("Element is must not be NULL as it is neither optional nor nillable.");
				}
				return isElementNillable ? NODETYPE_NILLED : NODETYPE_SKIP;
			}
			return NODETYPE_ELEMENT;
		}
	}

	protected static boolean serializeObjectNode(Writer writer, Object obj, Class<?> type, Annotation[] annotations, boolean attributePass, Map<String, String> renamedTypes) throws SerializerException, IOException {
		// Superclasses are handled first, recursively, so inherited members are written before the
		// ones this class declares, in both passes.
		Class<?> superType = type.getSuperclass();
		// Recursion stops at Object or when there is no superclass.
		if(superType != null && !superType.equals(Object.class) && !superType.equals(type)){
			serializeObjectNode(writer, obj, superType, annotations, attributePass, renamedTypes);
		}
		
		//Serialization of annotated fields
		String typeName = type.getName();
		// On a cache miss, the metadata is built from this class's declared fields only; inherited
		// fields are handled through the superclass recursion above.
		HashSet<FieldInfo> fieldInfos = sFieldInfos.get(typeName);
		if(fieldInfos == null){
			fieldInfos = new HashSet<FieldInfo>();
			// retrieve the fields
			Field[] fields = type.getDeclaredFields();
			// A field is skipped unless XmlSerializeHelper accepts it and it is neither an enum
			// constant, synthetic nor static.
			for (Field field : fields) {
				// only deal with serializable items
				if (!XmlSerializeHelper.isSerializableField(field)) {
					continue;
				}				

				// process this actual type member, if it's valid
				// otherwise skip this one
				if (field.isEnumConstant() || field.isSynthetic()
						|| ((field.getModifiers() & Modifier.STATIC) != 0)) {
					continue;
				}
				
				FieldInfo fieldInfo = new FieldInfo();
				
				Annotation[] fieldAnnotations = field.getAnnotations();
				// The name is resolved with the renamedTypes of the call that first builds this
				// entry, and later calls reuse it.
				fieldInfo.mFieldName = XmlSerializeHelper.getFieldName(field, fieldAnnotations, renamedTypes);
				fieldInfo.mField = field;
				fieldInfo.mValueNodeTypeProcessor = new ValueNodeTypeProcessor(fieldAnnotations);
				fieldInfos.add(fieldInfo);
			}				
			sFieldInfos.put(typeName, fieldInfos);
		}

		for (FieldInfo fieldInfo : fieldInfos) {
			Field field = fieldInfo.mField;
			Annotation[] fieldAnnotations = field.getAnnotations();
			try {
				// Both passes read the field again, so a value that changes between passes is seen
				// twice.
				Object fieldObject = field.get(obj);
				Class<?> fieldType = field.getType();
				// The decision depends on the current value being null, so it is made each time
				// rather than cached.
				int valueNodeType = fieldInfo.mValueNodeTypeProcessor.getObjectValueNodeType(fieldObject == null);
				
				// In the attribute pass, a value member adds its own
				// attributes to this node.
				if (attributePass && valueNodeType == NODETYPE_VALUE) {
					// In the attribute pass, an @XmlValue member adds its own attributes to this
					// node's open tag. Its text or children follow in the element pass.
					serializeObjectNode(writer, fieldObject, fieldType, fieldAnnotations, true, renamedTypes);
				} else if (attributePass && valueNodeType == NODETYPE_ATTRIBUTE || !attributePass && valueNodeType != NODETYPE_ATTRIBUTE) {
					serializeObjectValueNode(writer, fieldInfo.mFieldName, fieldObject, fieldType, fieldAnnotations, valueNodeType, renamedTypes);
				}
			} catch (IllegalAccessException e) {
				String msg = String.format("Failed to access public field: %s of type %s in %s", field.getName(), field.getClass().getName(), type.getName());
				Log.w(LOG_TAG, msg);
				throw new SerializerException(msg, e);
			}
		}

		//Serialization of annotated getters
		HashSet<MethodInfo> methodInfos = sMethodInfos.get(typeName);
		// Getters are cached the same way as fields, from getDeclaredMethods, filtered to getters
		// that XmlSerializeHelper accepts.
		if(methodInfos == null){
			methodInfos = new HashSet<MethodInfo>();
			for (Method method : type.getDeclaredMethods()) {
				// only deal with getters
				if (!XmlSerializeHelper.isGetterMethod(method)) {
					continue;
				}

				// make sure the method is usable for serialization
				if (!XmlSerializeHelper.isSerializableMethod(method)) {
					continue;
				}
				
				Annotation[] methodAnnotations = method.getAnnotations();
				MethodInfo methodInfo = new MethodInfo();
					
				methodInfo.mMethod = method;
				methodInfo.mMethodName = XmlSerializeHelper.getPropertyName(method, methodAnnotations, renamedTypes);
				methodInfo.mValueNodeTypeProcessor = new ValueNodeTypeProcessor(methodAnnotations);
				methodInfos.add(methodInfo);
			}
			sMethodInfos.put(typeName, methodInfos);
		}

		for (MethodInfo methodInfo : methodInfos) {
			Method method  = methodInfo.mMethod;
			Annotation[] methodAnnotations = method.getAnnotations();
			Class<?> returnType = method.getReturnType();
			String propName = methodInfo.mMethodName;

			try {
				// Each getter is invoked with no arguments once per pass, so for an object written
				// by serializeNode it runs twice.
				Object methodObject = method.invoke(obj, (Object[]) null);
				int valueNodeType = methodInfo.mValueNodeTypeProcessor.getObjectValueNodeType(methodObject == null);

				if (attributePass && valueNodeType == NODETYPE_VALUE) {
					serializeObjectNode(writer, methodObject, returnType, methodAnnotations, true, renamedTypes);
				} else if (attributePass && valueNodeType == NODETYPE_ATTRIBUTE || !attributePass && valueNodeType != NODETYPE_ATTRIBUTE) {
					serializeObjectValueNode(writer, propName, methodObject, returnType, methodAnnotations, valueNodeType, renamedTypes);
				}
			} catch (SecurityException e) {
				throw new SerializerException(String.format("Failed to access public getter: %s of type %s in %s", method.getName(), method.getClass().getName(), type.getName()), e);
			} catch (IllegalArgumentException e) {
				throw new SerializerException(String.format("Failed to access public getter: %s of type %s in %s", method.getName(), method.getClass().getName(), type.getName()), e);
			} catch (IllegalAccessException e) {
				throw new SerializerException(String.format("Failed to access public getter: %s of type %s in %s", method.getName(), method.getClass().getName(), type.getName()), e);
			} catch (InvocationTargetException e) {
				throw new SerializerException(String.format("Internal error accessing getter method: %s of type %s in %s: %s",
						method.getName(), method.getClass().getName(), type.getName(), e.getMessage()), e);
			} catch (SerializerException e) {
				// SerializerExceptions from nested serialization pass through unchanged, so their
				// own messages are not rewrapped by the catch-all below.
				throw e;
			} catch (Exception e) {
				throw new SerializerException(String.format("Internal error: %s ", e.getMessage()), e);
			}
		}
		
		return true;
	}
	

	/**
	 * Writes one member according to valueNodeType. It returns true when the member was handled,
	 * including when nothing was written for SKIP.
	 */
	protected static boolean serializeObjectValueNode(Writer writer, String name, Object obj, Class<?> type, Annotation[] annotations, int valueNodeType, Map<String, String> renamedTypes) throws SerializerException, IOException {
		boolean isValueSerialized = false;		
		switch(valueNodeType){
		case NODETYPE_SKIP:
			isValueSerialized = true;
			break;
		case NODETYPE_VALUE:
			isValueSerialized |= serializeValueNode(writer, obj, type, annotations, renamedTypes);
			break;
		case NODETYPE_ATTRIBUTE:					
			// Only simple types fit into an attribute; anything else is rejected. A required
			// attribute whose value is null is written as name="".
			if(isSimpleType(obj, type)){
				// The value is written inside double quotes, which is why writeEscapedXmlString
				// escapes " but leaves ' as it is.
				writer.append(" ").append(name).append("=\"");
				if (obj != null) {
					writeSimpleType(writer, obj, type);
				}
				writer.append("\"");
				isValueSerialized = true;
			} else {
				throw new SerializerException(
						"Cannot serialize complex type into XML attribute node.");
			}
			break;
		case NODETYPE_ELEMENT:
			// A full child element, which may carry its own xsi:type, attributes and children
			// through serializeNode.
			isValueSerialized |= serializeNode(writer, name, null, obj, type, annotations, renamedTypes);
			break;
		case NODETYPE_NILLED:
			// Written as a self-closing element that declares the xsi namespace itself, because
			// the enclosing element may not declare it.
			writer.append("<").append(name).append(" xsi:nil=\"true\"")
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" />");
			isValueSerialized = true;
			break;
		}
		return isValueSerialized;
	}
}
