package com.obtazo.android.webdavbrowser.serializer;

import android.text.TextUtils;

import com.obtazo.android.serializer.annotation.XmlAccessorType;
import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElementWrapper;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlMixed;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;
import com.obtazo.android.webdavbrowser.serializer.exception.SerializerException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Static helpers that turn classes, fields and methods into XML names and decide which members are
 * serialized. The access-flag bits used here are: 1 all fields, 2 public or annotated fields, 4
 * get/is/set methods, 8 public methods, 0x10 annotated methods and fields, 0x20 also admit
 * transient members.
 */
public class XmlSerializeHelper {

    private static final String LOG_TAG = XmlSerializeHelper.class.getSimpleName();

    /**
     * Get class name in xml format
     * @param clazz - java class
     * @return class name
     */
    public static String getClassName(Class<?> clazz) {

        if (clazz.isArray()) {
            // Arrays recurse on the component type, so String[][] becomes "ArrayOfArrayOfString".
            return "ArrayOf" + getClassName(clazz.getComponentType());
        } else {
            String result;
            String name = clazz.getName();

            if (name.startsWith("java.lang.")) {
                // Strips the 10-character "java.lang." prefix, so java.lang.Integer becomes
                // "Integer". Nested classes keep their outer name, and subpackages keep their
                // path, e.g. "reflect.Method".
                result = name.substring(10).replace('$', '.');
            } else {
                XmlRootElement annotation = clazz.getAnnotation(XmlRootElement.class);
                if (annotation == null || TextUtils.isEmpty(annotation.name())) {
                    int index = name.lastIndexOf('.');
                    // A class in the default package has no dot, so its whole name is kept.
                    if (index > 0) {
                        name = name.substring(index + 1);
                    }
                } else {
                    // A non-empty annotation name is returned as written, without the '$'
                    // replacement.
                    return annotation.name();
                }

                // e.g. a.b.Outer$Inner becomes "Outer.Inner".
                result = name.replace('$', '.');
            }

            return result;
        }
    }

    /**
     * Get java class name or name from XmlRootElement annotation
     * @param clazz - java class
     * @param annotations - class's annotations
     * @return name for XmlRootElement
     */
    public static String getXmlRootElementName(Class<?> clazz, Annotation annotations[]) {
        // Returns null when neither the given annotations nor the class carry @XmlRootElement.
        boolean annotated = false;
        String name = null;

        if (annotations != null) {
            for (Annotation an : annotations) {
                if (an instanceof XmlRootElement) {
                    annotated = true;
                    name = ((XmlRootElement)an).name();
                    break; // the first @XmlRootElement wins
                }
            }
        }
        // 1. Use name from the given annotations, if it is not empty
        // 2. Use the class's own @XmlRootElement after that
        // 3. Fall back to the class name if annotated but unnamed

        if (TextUtils.isEmpty(name)) {
            XmlRootElement ann = clazz.getAnnotation(XmlRootElement.class);
            if (ann != null) {
                annotated = true;
                name = ann.name();
            }
        }

        if (annotated && TextUtils.isEmpty(name)) {
            name = getClassName(clazz);
        }

        return name;
    }

    /**
     * Results are cached per key, including null. A lookup returns null both for an absent key and
     * for a cached null, so containsKey tells them apart. Only the first naming annotation in
     * array order counts, and its name may be empty. The map must be mutable.
     */
    private static String getAnnotatedName(Annotation[] annotations, String key,
                                           Map<String, String> names) {
        String name = names.get(key);
        if (name != null) {
            return name;
        }

        if (names.containsKey(key)) {
            return null;
        } else {

            name = null;
            for (Annotation obj : annotations) {
                // Ignore @XmlValue fields or annotations, they
                // don't have names per se
                if ((obj instanceof XmlElementWrapper)) {
                    name = ((XmlElementWrapper) obj).name();
                    break;
                } else if ((obj instanceof XmlElement)) {
                    name = ((XmlElement) obj).name();
                    break;
                } else if ((obj instanceof XmlAttribute)) {
                    name = ((XmlAttribute) obj).name();
                    break;
                } else if ((obj instanceof XmlRootElement)) {
                    name = ((XmlRootElement) obj).name();
                    break;
                }
            }
            names.put(key, name);
        }

        return name;
    }

    /**
     * Get java field's name or name form @XmlElement annotation
     * @param field - java field
     * @param ann - field's annotations
     * @param cachedFieldNames - loaded names
     * @return field name
     */
    public static String getFieldName(Field field, Annotation[] ann, Map<String, String> cachedFieldNames) {
        try {
            // Field.toString() includes the declaring class, so same-named fields of different
            // classes get separate cache entries.
            String name = getAnnotatedName(ann, field.toString(), cachedFieldNames);
            if (name == null || name.length() == 0) {
                name = field.getName();
            }
            return name;
        } catch (Exception ex) {
            // Any failure is printed and null is returned, so callers must accept a null name.
            ex.printStackTrace();
        }

        return null;
    }

    public static String getPropertyName(Method method, Annotation[] ann, Map<String, String> cachedMethodNames) {
        // An empty or absent annotated name falls back to the plain method name, e.g. "getSize".
        String name = getAnnotatedName(ann, method.toString(), cachedMethodNames);

        if (name == null || name.length() == 0) {
            name = method.getName();
        }
        return name;
    }

    public static String getArrayComponentName(Class<?> clazz, Map<String, String> cachedFieldNames) {
        String name = getAnnotatedName(clazz.getAnnotations(), clazz.getName(), cachedFieldNames);
        if (name == null || name.length() == 0) {
            name = getClassName(clazz);
        }

        return name;
    }

    public static String getIterableComponentName(Class<?> clazz, XmlElement ann, Map<String, String> cachedFieldNames) {
        String name = null;
        if (ann != null) {
            name = ann.name();
            if (name.length() == 0) {
                name = null;
            }
        }
        if (name == null) {
            if (clazz != null) {
                name = getAnnotatedName(clazz.getAnnotations(), clazz.getName(), cachedFieldNames);
                if (name == null || name.length() == 0) {
                    name = "item";
                }
            } else {
                name = "item";
            }
        }
        return name;
    }

    /**
     * Check that field is serializable
     * @param f - java field
     * @param accessFlags - field's flags
     * @return true, if can serialize
     */
    public static boolean isSerializableField(Field f, int accessFlags) {
        // final fields never included
        final int modFlags = f.getModifiers();
        // Final and static fields are rejected before any flag is looked at.
        if (Modifier.isFinal(modFlags) || Modifier.isStatic(modFlags)) {
            return false;
        }

        if (Modifier.isTransient(modFlags)) {
            // transient fields are only considered when flag 0x20 is set
            if ((accessFlags & 0x20) == 0) {
                return false;
            }
        }
        if ((accessFlags & 1) != 0) {
            return true;
        }
        if (Modifier.isPublic(modFlags) && (accessFlags & 2) != 0) {
            return true;
        }

        Annotation[] annotations = f.getAnnotations();
        // Bit 2 admits annotated fields as well as public ones. Bit 0x10 admits annotated fields
        // only.
        return hasJAXBAnnotation(annotations) && (accessFlags & 0x12) != 0;
    }

    /**
     * Check that java method is serializable
     * @param m - java method
     * @param accessFlags - method's flags
     * @return true, if can serialize
     */
    public static boolean isSerializableMethod(Method m, int accessFlags) {
        final int modFlags = m.getModifiers();
        if (Modifier.isFinal(modFlags)) {
            return false;
        }

        if (Modifier.isTransient(modFlags)) {
            // transient members are only considered when flag 0x20 is set
            if ((accessFlags & 0x20) == 0) {
                return false;
            }
        }

        // Bit 4 (PROPERTY) admits non-final, non-static methods named get..., is... or set....
        // Getter or setter shape is checked separately by isGetterMethod and isSetterMethod.
        if ((accessFlags & 4) != 0) {
            String name = m.getName();
            return !Modifier.isStatic(modFlags) && (name.startsWith("get")
                    || name.startsWith("is") || name.startsWith("set"));
        }


        if (Modifier.isPublic(modFlags) && (accessFlags & 8) != 0) {
            return true;
        }

        Annotation[] annotations = m.getAnnotations();
        return hasJAXBAnnotation(annotations) && (accessFlags & 0x10) != 0;
    }

    /**
     * Check that array of annotations contains at least one JAXB annotation
     * @param annotations - array of annotations
     * @return true, if contains
     */
    public static boolean hasJAXBAnnotation(Annotation[] annotations) {
        // An empty array gives false. Only this package's annotation types count.
        for (Annotation a : annotations) {
            if (a instanceof XmlElementWrapper) {
                return true;
            } else if (a instanceof XmlElement) {
                return true;
            } else if (a instanceof XmlElements) {
                return true;
            } else if (a instanceof XmlValue) {
                return true;
            } else if (a instanceof XmlAttribute) {
                return true;
            } else if (a instanceof XmlRootElement) {
                return true;
            } else if (a instanceof XmlAccessorType) {
                return true;
            } else if (a instanceof XmlMixed) {
                return true;
            } else if (a instanceof XmlElementWrapper) {
                return true;
            } else if (a instanceof XmlAccessorType) {
                return true;
            } else if (a instanceof XmlValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the signature is checked, not the name, so any non-void method with no arguments, such
     * as toString, qualifies.
     */
    public static boolean isGetterMethod(Method m) {
        // Method must return a value
        Class<?> rt = m.getReturnType();
        if (rt.equals(Void.TYPE)) {
            return false;
        }

        // and take no arguments
        Class<?>[] pts = m.getParameterTypes();
        if (pts != null && pts.length != 0) {
            return false;
        }

        return true;
    }

    /**
     * The name is not checked: any void method with exactly one parameter qualifies.
     */
    public static boolean isSetterMethod(Method m) {
        // Main requirement: must return void
        Class<?> rt = m.getReturnType();
        if (!rt.equals(Void.TYPE)) {
            return false;
        }

        // Also: setters must have exactly one argument
        Class<?>[] types = m.getParameterTypes();
        if (types == null || types.length != 1) {
            return false;
        }

        return true;
    }

    public static boolean inherits(Class<?> descendant, Class<?> ascendant) {
        // True for the same class or any subclass or implementor of ascendant.
        return descendant.equals(ascendant) || ascendant.isAssignableFrom(descendant);
    }

    public static int getAccessFlags(Class<?> clazz) throws SerializerException {

        int accessFlags = 0;
        clazz.getAnnotations();
        XmlAccessorType annotation = clazz.getAnnotation(XmlAccessorType.class);
        if (annotation == null) {
            // 18 = 0x10 | 0x02: annotated methods plus public or annotated fields.
            accessFlags = 18;
        } else {
            XmlAccessorType.XmlAccessType annotationValue = annotation.value();
            if (annotationValue.equals(XmlAccessorType.XmlAccessType.FIELD)) {
                accessFlags = 1;
            } else if (annotationValue.equals(XmlAccessorType.XmlAccessType.NONE)) {
                accessFlags = 0x10;
            } else if (annotationValue.equals(XmlAccessorType.XmlAccessType.PROPERTY)) {
                accessFlags = 4;
            } else if (annotationValue.equals(XmlAccessorType.XmlAccessType.PUBLIC_MEMBER)) {
                // 10 = 8 | 2: public methods plus public or annotated fields.
                accessFlags = 10;
            } else {
                // Any other access type is rejected rather than given a guessed set of flags.
                throw new SerializerException("Unsupported @XmlAccessorType.");
            }
        }

        return accessFlags;
    }
}
