package com.obtazo.android.serializer;

import android.text.TextUtils;

import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

public class XmlSerializeHelper {
	public static String getClassName(Class<?> clazz) {
		String name = clazz.getName();

        if (clazz.isArray()) {
            name = "ArrayOf" + getClassName(clazz.getComponentType());
        } else if (name.startsWith("java.lang.")) {
			// 10 is the length of "java.lang.".
			name = name.substring(10);
			name = name.replace('$', '.');
		} else {
			XmlRootElement rootElementAttribute = clazz
					.getAnnotation(XmlRootElement.class);
			if (rootElementAttribute != null
					&& TextUtils.isEmpty(rootElementAttribute.name()) == false) {
				name = rootElementAttribute.name();
			} else {
				int lastPackageNameIndex = name.lastIndexOf('.');
				// Requiring an index above zero leaves names without a package unchanged.
				if (lastPackageNameIndex > 0) {
					name = name.substring(lastPackageNameIndex + 1);
				}
				name = name.replace('$', '.');
			}
		}
		return name;
	}

	/**
	 * Member annotations are checked first, then the class annotation. If either is present but no
	 * name is found, the class name is used. If neither is present, the result is null.
	 */
	public static String getXmlRootElementName(Class<?> clazz,
			Annotation[] annotations) {
		String name = null;
		boolean annotated = false;

		if (annotations != null) {
			for (Annotation notation : annotations) {
				if (notation instanceof XmlRootElement) {
					XmlRootElement attribute = (XmlRootElement) notation;
					name = attribute.name();
					annotated = true;
					break;
				}
			}
		}

		if (TextUtils.isEmpty(name)) {
			// fall back to the class annotation
			XmlRootElement classAnnotation = clazz
					.getAnnotation(XmlRootElement.class);
			if (classAnnotation != null) {
				name = classAnnotation.name();
				annotated = true;
			}
		}

		if (annotated && TextUtils.isEmpty(name)) {
			return getClassName(clazz);
		}

		return name;
	}

	private static String getAnnotatedName(Annotation[] annotations,
			String key, Map<String, String> namesMap) {
		// The result is cached per key, null included. containsKey tells a cached null apart from
		// a missing entry, so the annotations are scanned only once.
		String name = namesMap.get(key);
		if (name != null) {
			return name;
		} else if (namesMap.containsKey(key)) {
			return null;
		}

		// The first XmlElement, XmlAttribute or XmlRootElement in array order wins. An empty name
		// is returned as is, and callers treat it as unset.
		for (Annotation notation : annotations) {
			if (notation instanceof XmlElement) {
				XmlElement attribute = (XmlElement) notation;
				name = attribute.name();
				break;
			} else if (notation instanceof XmlAttribute) {
				XmlAttribute attribute = (XmlAttribute) notation;
				name = attribute.name();
				break;
			} else if (notation instanceof XmlRootElement) {
				XmlRootElement attribute = (XmlRootElement) notation;
				name = attribute.name();
				break;
			}
		}

		namesMap.put(key, name);
		return name;
	}

	/**
	 * Get field (XML)name. If no annotation specified the fieldName is used.
	 * 
	 * @param field
	 *            Field instance to check
	 * 
	 * @return the name, or null on error
	 */
	public static String getFieldName(Field field, Annotation[] annotations,
			Map<String, String> namesMap) {
		String name = null;
		try {
			// Field.toString includes the declaring class and the type, so same-named fields in
			// different classes get separate cache entries.
			name = getAnnotatedName(annotations, field.toString(), namesMap);
			if (name == null || name.length() == 0) {
				name = field.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return name;
	}

	/**
	 * Get property (XML)name. If no annotation specified the method name is used.
	 * 
	 * @param method
	 *            Method instance to check
	 * 
	 * @return the name
	 */
	public static String getPropertyName(Method method,
			Annotation[] annotations, Map<String, String> namesMap) {
		String name = getAnnotatedName(annotations, method.toString(), namesMap);
		if (name == null || name.length() == 0) {
			name = method.getName();
		}
		return name;
	}

	/**
	 * 
	 * @param classType
	 *            should not be null.
	 * @return
	 */
	public static String getArrayComponentName(Class<?> classType,
			Map<String, String> namesMap) {
		String name = getAnnotatedName(classType.getAnnotations(),
				classType.getName(), namesMap);
		if (name == null || name.length() == 0) {
			name = getClassName(classType);
		}

		return name;
	}

	/**
	 * Use the element name, else the class annotation name, else "item".
	 * 
	 * @param classType
	 *            may be null.
	 * @param elements
	 * @return
	 */
	public static String getIterableComponentName(Class<?> classType,
			XmlElement elements, Map<String, String> namesMap) {
		String name = null;

		// Override with element
		if (elements != null) {
			String val = elements.name();
			// An empty element name counts as unset. The class annotation name is tried next, then
			// "item".
			if (val.length() != 0) {
				name = val;
			}
		}

		if (name == null) {
			if (classType != null) {
				name = getAnnotatedName(classType.getAnnotations(),
						classType.getName(), namesMap);
				if (name != null && name.length() != 0) {
					return name;
				}
			}
			name = "item";
		}

		return name;
	}

	/**
	 * Check if the field is valid for serialization.
	 * 
	 * @param member
	 *            Field to inspect
	 * 
	 * @return boolean, true to be serialized.
	 */
	public static boolean isSerializableField(Field member) {
		// Only public fields pass here. Static, synthetic and enum-constant fields are filtered
		// out by JSONSerializer.
		return Modifier.isPublic(member.getModifiers());
	}

	/**
	 * Check if the method is valid for serialization.
	 * 
	 * @param method
	 * @return boolean, true to be serialized.
	 */
	public static boolean isSerializableMethod(Method method) {
		// Only public methods with an element, attribute or value annotation
		if (method.isAnnotationPresent(XmlElement.class)
				|| method.isAnnotationPresent(XmlAttribute.class)
				|| method.isAnnotationPresent(XmlValue.class)) {
			// Annotated methods that are not public are excluded too.
			return Modifier.isPublic(method.getModifiers());
		}

		return false;
	}

	/**
	 * A getter returns a value and takes no parameters.
	 */
	public static boolean isGetterMethod(Method targetMethod) {
		// The name is not checked. Any non-void method with no parameters counts as a getter.
		if (targetMethod.getReturnType().equals(Void.TYPE)) {
			return false;
		}

		return (targetMethod.getParameterTypes().length == 0);
	}

	/**
	 * Like isGetterMethod, this ignores the name and checks only a void return and exactly one
	 * parameter.
	 */
	public static boolean isSetterMethod(Method targetMethod) {
		if (targetMethod.getReturnType().equals(Void.TYPE) == false) {
			return false;
		}

		return (targetMethod.getParameterTypes().length == 1);
	}
}
