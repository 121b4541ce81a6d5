/*
 * Converts Java objects to W3C DOM XML documents and back, using reflection and the XmlElement,
 * XmlElements, XmlAttribute and XmlValue annotations. serialize creates a root element and hands
 * the object to serializeNode. serializeNode writes text-like values as text or attributes, arrays
 * as repeated child elements, annotated Iterables as mixed child elements, and other objects
 * member by member through serializeObjectValueNode. The deserialize overloads parse input with
 * the per-instance DocumentBuilder, check the root name and namespace, then let deserializeNode
 * rebuild values by the same type rules. Parsed field and setter metadata is cached in static maps
 * shared by every instance.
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
import com.obtazo.android.serializer.exception.SerializerMissingNodeException;
import com.obtazo.android.serializer.exception.SerializerNodeMismatchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds only the configured DOM factory and builder per instance; all conversion logic is static
 * and works on the Document passed through each call, so helpers never depend on which instance
 * started the run.
 */
public class XmlSerializer {
    private static final String LOG_TAG = XmlSerializer.class.getSimpleName();

    /**
     * Configured once in the constructor; its settings apply to every document parsed through
     * mXmlDocBuilder.
     */
    private final DocumentBuilderFactory mXmlDocFactory;
    private final DocumentBuilder mXmlDocBuilder;

    /**
     * Types that deserializeNode reads straight from text through deserializeTextValue;
     * serializeNode does not consult this set and instead tests the same types in its own
     * if-chain.
     */
    private static Set<Class> sPrimaryClasses;
    /**
     * Cache of readable field metadata per type, keyed by the type name, a bar and the field name
     * map's string form, for example "com.x.Foo|{}" for an empty map. It is filled lazily by
     * deserializeObjectNode and shared across all instances.
     */
    private static HashMap<String, Vector<FieldInfo>> sObjectFields;
    /**
     * Same key scheme as sObjectFields, but holds the setter methods found for a type, also filled
     * lazily in deserializeObjectNode.
     */
    private static HashMap<String, Vector<MethodInfo>> sObjectMethods;
    static {
        // If we have @XmlValue then convert primitive values directly.
        sPrimaryClasses = new HashSet<Class>();
        sPrimaryClasses.add(String.class);
        sPrimaryClasses.add(StringBuffer.class);
        // Because char[] is in this set and deserializeNode checks the set before arrays, a char[]
        // member is read as one text value instead of as an array of child elements.
        sPrimaryClasses.add(char[].class);
        sPrimaryClasses.add(Boolean.class);
        sPrimaryClasses.add(Integer.class);
        sPrimaryClasses.add(Long.class);
        sPrimaryClasses.add(Double.class);
        sPrimaryClasses.add(Float.class);

        // Both caches start empty; each type and name map pair gets an entry the first time such
        // an object is deserialized.
        sObjectFields = new HashMap<String, Vector<FieldInfo>>();
        sObjectMethods = new HashMap<String, Vector<MethodInfo>>();
    }

    public XmlSerializer() throws ParserConfigurationException {
        mXmlDocFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so getNamespaceURI and getLocalName return values when
        // checking the root and array element names, and so getAttributeNS can find xsi:nil.
        mXmlDocFactory.setNamespaceAware(true);
        mXmlDocFactory.setIgnoringComments(true);
        mXmlDocFactory.setIgnoringElementContentWhitespace(true);
        mXmlDocFactory.setValidating(false);
        // Do not expand entity references from parsed documents.
        mXmlDocFactory.setExpandEntityReferences(false);

        // Throws ParserConfigurationException from the constructor when the factory cannot supply
        // a builder with these settings.
        mXmlDocBuilder = mXmlDocFactory.newDocumentBuilder();
    }

    /**
     * Creates a new document whose root element is named by name, then fills it from obj, choosing
     * the path by the given type rather than by obj's runtime class. A null or empty namespace
     * creates the root without a namespace. A null field name map is replaced by an empty one so
     * that the helper calls always get a map.
     */
    public Document serialize(String name, String namespace, Object obj, Class<?> type,
            Annotation[] annotations, Map<String, String> gFieldNameMap)
            throws SerializerException {

        Log.v(LOG_TAG, "Start serialization: " + name);

        DOMImplementation domImpl = mXmlDocBuilder.getDOMImplementation();
        // The document type carries only the root name, with no public or system identifier.
        DocumentType gDocType = domImpl.createDocumentType(name, null, null);
        Document document;
        if (TextUtils.isEmpty(namespace)) {
            document = domImpl.createDocument(null, name, gDocType);
        } else {
            document = domImpl.createDocument(namespace, name, gDocType);
            // The namespace is also written as a plain xmlns attribute on the root; deserialize
            // reads this attribute back when the parsed root reports no namespace URI.
            document.getDocumentElement().setAttribute("xmlns", namespace);
        }

        // attributeName is null here, so the root value itself can never become an attribute; for
        // a type that is not text-like this goes to the array, iterable or object path.
        serializeNode(document, document.getDocumentElement(), obj, type, annotations, null,
                gFieldNameMap != null ? gFieldNameMap : new HashMap<String,String>());

        Log.v(LOG_TAG, "Finish serialization: " + name);

        return document;
    }

    /**
     * Checks that the root element matches the expected name and namespace, then builds a new
     * object from it. Passing null as the object makes deserializeObjectNode create the instance.
     * The annotations are reduced to a MetaParentAnnotation, which is null when annotations is
     * null.
     */
    public Object deserialize(Document document, String name, String namespace, Class<?> type,
            Annotation[] annotations, Map<String, String> gFieldNameMap) throws SerializerException {
        // Parse the root node.
        Element documentElement = document.getDocumentElement();
        // getNodeName returns the qualified name, prefix included, so a root written as "p:Foo"
        // does not match a name of "Foo".
        String nodeName = documentElement.getNodeName();
        String namespaceName = documentElement.getNamespaceURI();
        if (TextUtils.isEmpty(nodeName)) {
            throw new SerializerException("Missing root node name.");
        }

        if (TextUtils.isEmpty(namespaceName) && documentElement.hasAttribute("xmlns")) {
            namespaceName = documentElement.getAttribute("xmlns");
        }
        // After this step a document without a namespace is compared as null, so a caller must
        // pass null and not an empty string for namespace; TextUtils.equals(null, "") is false.
        if (TextUtils.isEmpty(namespaceName)) {
            // Empty namespaces should always be null.
            namespaceName = null;
        }

        // Check if root node and namespace matches the target type.
        if (!TextUtils.equals(name, nodeName) || !TextUtils.equals(namespaceName, namespace)) {
            throw new SerializerException("Document name and namespace do not match target type.");
        }

        return deserializeNode(documentElement, null, type,
                parseParentAnnotations(annotations),
                gFieldNameMap != null ? gFieldNameMap : new HashMap<String, String>());
    }

    /**
     * Writes one string either as an attribute on parent, when attributeName is set, or as a text
     * node appended after parent's existing children. A null value writes nothing and still
     * returns true, so a null String member leaves neither attribute nor text. An empty attribute
     * name is rejected. Every path that returns gives true.
     */
    protected static boolean serializeTextValue(Document document, Element parent, String value,
            String attributeName) throws SerializerException {
        // A text value is either set as an XMl attribute or as a text element.
        // If XmlAttributeName is set, it's always an atribute -- otherwise a text child element.
        if (value == null) {
            return true;
        }

        if (attributeName != null) {
            // Convert the value to text and add it as an XML attribute.
            if (attributeName.length() == 0) {
                throw new SerializerException("Invalid AttributeName for XML Node.");
            }
            parent.setAttribute(attributeName, value);
        } else {
            parent.appendChild(document.createTextNode(value));
        }
        return true;
    }

    /**
     * Picks how a value is written from its declared type. The text-like types, covering String,
     * StringBuffer, char[], primitives, the five wrapper classes and enums, are tested first,
     * because only these may go into an attribute; any other type with attributeName set throws.
     * Then come arrays, Iterables, which need an XmlElements annotation, and finally plain
     * objects. A NullPointerException on any path becomes a SerializerException; for example, a
     * null Integer member reaches ((Integer) obj).toString() and ends up here.
     */
    protected static boolean serializeNode(Document document, Element parent, Object obj,
            Class<?> type, Annotation[] annotations, String attributeName,
            Map<String, String> gFieldNameMap) throws SerializerException {
        try {
            if (type.equals(String.class)) {
                // Add String object.
                return serializeTextValue(document, parent, (String) obj, attributeName);
            } else if (type.equals(StringBuffer.class)) {
                // Convert StringBuffer into string.
                return serializeTextValue(document, parent, obj.toString(), attributeName);
            } else if (type.equals(char[].class)) {
                // Convert char array into string.
                return serializeTextValue(document, parent, new String((char[]) obj), attributeName);
            } else if (type.isPrimitive()) {
                // For a primitive type obj arrives boxed, so toString gives the literal text, for
                // example "42" for an int or "true" for a boolean.
                return serializeTextValue(document, parent, obj.toString(), attributeName);
            } else if (type.equals(Boolean.class)) {
                return serializeTextValue(document, parent, ((Boolean) obj).toString(),
                        attributeName);
            } else if (type.equals(Integer.class)) {
                return serializeTextValue(document, parent, ((Integer) obj).toString(),
                        attributeName);
            } else if (type.equals(Long.class)) {
                return serializeTextValue(document, parent, ((Long) obj).toString(), attributeName);
            } else if (type.equals(Double.class)) {
                return serializeTextValue(document, parent, ((Double) obj).toString(),
                        attributeName);
            } else if (type.equals(Float.class)) {
                return serializeTextValue(document, parent, ((Float) obj).toString(), attributeName);
            } else if (type.equals(Enum.class) || obj instanceof Enum) {
                // Enum type, lookup the "current" value and return it as a String...
                return serializeTextValue(document, parent, obj.toString(), attributeName);
            } else if (attributeName != null) {
                throw new SerializerException(
                        String.format("XmlAttribute may only be defined for basic types.\n"
                                + "Found for XmlAttribute \"%s\" in \"%s\" of type \"%s\"",
                                attributeName, parent.getNodeName(), type.getSimpleName()));
            } else if (type.isArray()) {
                // Handle array nodes.
                Class<?> componentType = type.getComponentType();
                // The component type gives the child element name; byte arrays are caught inside
                // serializeArrayNode and written as base64 text instead.
                return serializeArrayNode(document, parent, obj, type, componentType, annotations,
                        gFieldNameMap);
            } else if (obj instanceof Iterable) {
                // Only the first XmlElements annotation found is used. Its XmlElement entries list
                // the allowed item types and how each is named.
                for (Annotation annotation : annotations) {
                    if (annotation instanceof XmlElements) {
                        return serializeXmlArrayNode(document, parent, obj, type,
                                ((XmlElements) annotation).value(),gFieldNameMap);
                    }
                }
                throw new SerializerException(String.format(
                        "Iteratable object %s required @XmlElements annotation", type.getName()));
            } else {
                return serializeObjectNode(document, parent, obj, type, annotations,
                        attributeName, gFieldNameMap);
            }
        } catch (NullPointerException npe) {
            // The stack trace is printed and the exception is then replaced, so callers see only
            // the parent element's name in the message.
            npe.printStackTrace();
            throw new SerializerException("Failed to serialize child for " + parent.getNodeName());
        }
    }

    /**
     * Writes each non-null array entry as its own child element, named from the component type
     * through XmlSerializeHelper. Null entries are skipped, so the index of an entry is not
     * preserved. For example, {a, null, b} produces two children and reads back as an array of
     * length 2. Children appear in index order.
     */
    protected static boolean serializeArrayNode(Document document, Element parent,
            final Object arrayObj, final Class<?> objType, final Class<?> componentType,
            Annotation[] annotations, final Map<String, String> gFieldNameMap)
            throws SerializerException {
        final String arrayComponentName = XmlSerializeHelper.getArrayComponentName(componentType,
                gFieldNameMap);
        // A byte[] becomes a single base64 text node inside parent rather than child elements;
        // deserializeBase64Value decodes it.
        if (byte[].class.equals(objType)) {
            // Byte arrays are stored as base64 text.
            return serializeTextValue(document, parent,
                    new String(Base64Coder.encode((byte[]) arrayObj)), null);
        }
        final int arrayLength = Array.getLength(arrayObj);
        for (int i = 0; i < arrayLength; ++i) {
            final Object child = Array.get(arrayObj, i);
            if (child != null) {
                final Element childElement = document.createElement(arrayComponentName);
                // Each entry is dispatched on its runtime class with no annotations. Entries of a
                // primitive array come back boxed from Array.get, so an int[] entry takes the
                // Integer branch.
                serializeNode(document, childElement, child, child.getClass(), null, null,
                        gFieldNameMap);
                parent.appendChild(childElement);
            }
        }
        return true;
    }

    /**
     * Writes each non-null item of an Iterable as a child element. The first XmlElement whose
     * type() accepts the item decides the element name, so an entry for a subclass must come
     * before the entry for its superclass to get its own name. An item that no entry accepts
     * throws SerializerNodeMismatchException. bMatch takes serializeNode's result, which on every
     * returning path shown is true.
     */
    protected static boolean serializeXmlArrayNode(final Document document, final Element parent,
            final Object arrayObj, final Class<?> objType, final XmlElement[] xmlElements,
            final Map<String, String> gFieldNameMap) throws SerializerException {
        final Iterable<?> iterable = (Iterable<?>) arrayObj;
        for (Object child : iterable) {
            if (child != null) {
                final Class<?> componentType = child.getClass();
                boolean bMatch = false;
                // Iterate over all XmlElement meta tags.
                for (int i = 0; i < xmlElements.length; ++i) {
                    final XmlElement xmlElement = xmlElements[i];
                    // If the child matches just construct the XML node.
                    if (xmlElement.type().isInstance(child)) {
                        // The name comes from the item's runtime class together with the matched
                        // annotation. deserializeXmlArrayNode derives its names from the
                        // annotation's type() instead, so the two agree when the helper gives the
                        // same name for both.
                        final String componentName = XmlSerializeHelper.getIterableComponentName(
                                componentType, xmlElement, gFieldNameMap);
                        final Element childElement = document.createElement(componentName);
                        bMatch = serializeNode(document, childElement, child, child.getClass(),
                                null, null, gFieldNameMap);
                        parent.appendChild(childElement);
                        break;
                    }
                }
                // The item matches none of the @XmlElement annotations.
                if (!bMatch) {
                    throw new SerializerNodeMismatchException(String.format(
                            "Content of iterable \"%s\" doesn't match the annotation \"%s\" in \"%s\".",
                            componentType.toString(), objType.toString(), objType.getName()));
                }
            }
        }
        return true;
    }

    /**
     * Writes the members of obj as seen through type. The superclass chain is handled first by
     * recursion, stopping at Object, so inherited members come before the subclass's own. Then
     * declared instance fields accepted by XmlSerializeHelper are written, followed by getters.
     * Reflection returns declared fields and methods in no guaranteed order, so sibling order
     * within one class is not fixed. The caller's annotations are passed up the chain, but
     * attributeName is cleared.
     */
    protected static boolean serializeObjectNode(final Document document, final Element parent,
            final Object obj, final Class<?> type, final Annotation[] annotations,
            final String attributeName, final Map<String, String> gFieldNameMap)
            throws SerializerException {
        // This is a class type. First serialize all parental fields.
        final Class<?> superType = type.getSuperclass();
        // The superclass is handled with the same obj; only the class whose declared members are
        // read changes.
        if (superType != null && !superType.equals(Object.class) && !superType.equals(type)) {
            // Recursively add all fields from all super classes.
            serializeObjectNode(document, parent, obj, superType, annotations, null,
                    gFieldNameMap);
        }

        // Iterate over all declared fields.
        for (Field field : type.getDeclaredFields()) {
            // Static fields, synthetic fields and enum constants are always excluded whatever the
            // helper decides. deserializeObjectNode uses the same filter, so the fields read back
            // are the ones written.
            if (XmlSerializeHelper.isSerializableField(field) && !field.isEnumConstant()
                    && !field.isSynthetic() && (field.getModifiers() & Modifier.STATIC) == 0) {
                // This is a serializable field.
                final Annotation[] fieldAnnotations = field.getAnnotations();
                final String fieldName = XmlSerializeHelper.getFieldName(field, fieldAnnotations,
                        gFieldNameMap);
                try {
                    // No setAccessible call is made here, so the field must be accessible to this
                    // class; otherwise the IllegalAccessException is logged and rethrown as a
                    // SerializerException.
                    serializeObjectValueNode(document, parent, fieldName, field.get(obj),
                            field.getType(), fieldAnnotations, gFieldNameMap);
                } catch (IllegalAccessException e) {
                    final String debug = String.format(
                            "Failed to access public field: %s of type %s in %s", field.getName(),
                            field.getClass().getName(), type.getName());
                    Log.w(LOG_TAG, debug);
                    throw new SerializerException(debug, e);
                }
            }
        }

        // Lookup all object methods.
        for (Method method : type.getDeclaredMethods()) {
            // Getter methods ("getSomething") are serialized.
            if (XmlSerializeHelper.isGetterMethod(method)
                    && XmlSerializeHelper.isSerializableMethod(method)) {
                // This is a "getter" method.
                final Annotation[] fieldAnnotations = method.getAnnotations();
                final Class<?> returnType = method.getReturnType();
                final String propertyName = XmlSerializeHelper.getPropertyName(method,
                        fieldAnnotations, gFieldNameMap);
                try {
                    // The getter is called with no arguments. An exception thrown inside it
                    // arrives wrapped in InvocationTargetException and is reported with its
                    // message.
                    final Object retObj = method.invoke(obj);
                    serializeObjectValueNode(document, parent, propertyName, retObj, returnType,
                            fieldAnnotations, gFieldNameMap);
                } catch (SecurityException e) {
                    throw new SerializerException(String.format(
                            "Failed to access public getter: %s of type %s in %s", method.getName(),
                            method.getClass().getName(), type.getName()), e);
                } catch (IllegalArgumentException e) {
                    throw new SerializerException(String.format(
                            "Failed to access public getter: %s of type %s in %s", method.getName(),
                            method.getClass().getName(), type.getName()), e);
                } catch (IllegalAccessException e) {
                    throw new SerializerException(String.format(
                            "Failed to access public getter: %s of type %s in %s", method.getName(),
                            method.getClass().getName(), type.getName()), e);
                } catch (InvocationTargetException e) {
                    throw new SerializerException(String.format(
                        "Internal error accessing getter method: %s of type %s in %s: %s",
                        method.getName(), method.getClass().getName(), type.getName(),
                        e.getMessage()), e);
                } catch (SerializerException e) {
                    // SerializerExceptions from nested members are rethrown as they are, so the
                    // catch-all below does not wrap them a second time.
                    throw e;
                } catch (Exception e) {
                    throw new SerializerException(String.format(
                            "Internal error: %s ", e.getMessage()), e);
                }
            }
        }

        // All done.
        return true;
    }

    /**
     * Decides how one member value is placed: XmlValue writes it as text directly in parent,
     * XmlAttribute writes an attribute named fieldName, and anything else writes a child element
     * named fieldName. Using more than one of these three annotations throws. XmlElements is not
     * counted here, so a member carrying only XmlElements takes the element path with required and
     * nillable both false.
     */
    protected static void serializeObjectValueNode(Document document, Element parent,
            String fieldName, Object fieldValue, Class<?> fieldType, Annotation[] fieldAnnotations,
            Map<String, String> gFieldNameMap) throws SerializerException {
        // Iterate over find the one and only annotation. It must be either a
        // @XmlValue, @XmlAttribute or a @XmlElement(s)!
        XmlValue xmlValueAnnotation = null;
        XmlAttribute xmlAttributeAnnotation = null;
        XmlElement xmlElementAnnotation = null;
        int nAnnotationCount = 0;
        for (int i = 0; i < fieldAnnotations.length; ++i) {
            final Annotation annotation = fieldAnnotations[i];
            if (annotation instanceof XmlElement) {
                xmlElementAnnotation = (XmlElement) annotation;
                ++nAnnotationCount;
            } else if (annotation instanceof XmlAttribute) {
                xmlAttributeAnnotation = (XmlAttribute) annotation;
                ++nAnnotationCount;
            } else if (annotation instanceof XmlValue) {
                xmlValueAnnotation = (XmlValue) annotation;
                ++nAnnotationCount;
            }
        }

        if (nAnnotationCount > 1) {
            throw new SerializerException(
                    String.format(
                            "The annotations @XmlElement, @XmlAttribute and @XmlValue are mutually exclusive! (%s.%s)",
                            parent.getNodeName(), fieldName));
        }

        // Check the annotations. Serialization may depend on them.
        if (xmlValueAnnotation != null) {
            // The field has a single value annotation -- serialize field as text node.
            serializeNode(document, parent, fieldValue, fieldType, fieldAnnotations, null,
                    gFieldNameMap);

        } else if (xmlAttributeAnnotation != null) {
            // @XmlAttribute for Field or Method
            if (xmlAttributeAnnotation.required() || fieldValue != null) {
                // Serialize required elements -- even if the value is NULL we have to serialize an empty value.
                // Required optional elements only if they've meaning full content
                serializeNode(document, parent, fieldValue, fieldType, fieldAnnotations, fieldName,
                        gFieldNameMap);
            }

        } else {
            // @XmlElement or null annotation has been defined.
            final boolean bRequired;
            // With no XmlElement annotation both flags default to false, so a null unannotated
            // member is simply left out.
            if (xmlElementAnnotation != null) {
                bRequired = xmlElementAnnotation.required();
            } else {
                bRequired = false;
            }

            boolean bNillable;
            if (xmlElementAnnotation != null) {
                bNillable =  xmlElementAnnotation.nillable();
            } else {
                bNillable = false;
            }

            // Null handling for elements: required and not nillable throws; nillable writes an
            // empty element with xsi:nil set to "true", whether or not it is required; otherwise
            // nothing is written. For example, @XmlElement(nillable=true) on a null field named
            // "note" yields <note xsi:nil="true"/>.
            if (fieldValue == null) {
                // Field is null. Check if this is allowed and serialize accordingly.
                if (bRequired && !bNillable) {
                    // The field is NULL and this is an implicit error in the data structure.
                    throw new SerializerException(String.format(
                            "Element %s is must not be NULL as it is neither optional nor nillable.",
                            fieldName));
                } else if (bNillable) {
                    // This means we have to serialize a special element with nil="true"
                    final Element childElement = document.createElement(fieldName);
                    childElement.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                            "xsi:nil", "true");
                    parent.appendChild(childElement);
                    // The xsi prefix is declared on the root element; later nil elements set the
                    // same attribute again, so the declaration appears only once.
                    document.getDocumentElement().setAttribute("xmlns:xsi",
                            "http://www.w3.org/2001/XMLSchema-instance");
                }
            } else {
                // Valid value, non NULL
                final Element childElement = document.createElement(fieldName);
                // The declared member type, not the value's runtime class, drives dispatch, and
                // serializeObjectNode reads members through it, so members that exist only on a
                // subclass of the value are not written.
                serializeNode(document, childElement, fieldValue, fieldType, fieldAnnotations, null,
                        gFieldNameMap);
                parent.appendChild(childElement);
            }
        }
    }

    /**
     * Parses the stream with this instance's builder and passes the resulting Document to the
     * Document overload. IOException and SAXException are wrapped as SerializerException, keeping
     * their message and cause.
     */
    public Object deserialize(final InputStream input, final String name,
            final String namespace, final Class<?> type, final Annotation[] annotations,
            final Map<String, String> gFieldNameMap) throws SerializerException {

        // Use the internal XML document builder and parse the data from the stream.
        Document document;
        try {
            document = mXmlDocBuilder.parse(input);
        } catch (IOException e) {
            throw new SerializerException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new SerializerException(e.getMessage(), e);
        }

        return deserialize(document, name, namespace, type, annotations,
                gFieldNameMap);
    }

    /**
     * Same as the stream overload, but parses the XML text in input through a StringReader.
     */
    public Object deserialize(final String input, final String name,
                              final String namespace, final Class<?> type,
                              final Annotation[] annotations,
                              final Map<String, String> gFieldNameMap) throws SerializerException {

        // Use the internal XML document builder and parse the data from the string.
        Document document;
        try {
            document = mXmlDocBuilder.parse(new InputSource(new StringReader(input)));
        } catch (IOException e) {
            throw new SerializerException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new SerializerException(e.getMessage(), e);
        }

        return deserialize(document, name, namespace, type, annotations,
                gFieldNameMap);
    }

    /**
     * One cached record per readable setter: the method, its XML name, its first parameter type,
     * its parsed annotations, its collection or nil metadata and whether a missing node is an
     * error.
     */
    private static class MethodInfo {
        public Method method;
        public String propertyName;
        public Class<?> propertyType;
        public MetaAnnotations methodAnnotations = null;
        public MetaParentAnnotation parentAnnotation = null;
        public boolean bRequired = false;
    }

    /**
     * One cached record per readable field, with the same meaning as MethodInfo but for direct
     * field assignment.
     */
    private static class FieldInfo {
        public Field field;
        public String fieldName;
        public Class<?> fieldType;
        public MetaAnnotations fieldAnnotations = null;
        public MetaParentAnnotation parentAnnotation = null;
        public boolean bRequired = false;
    }

    /**
     * Holds the value, attribute and element annotation of a member; when several of one kind are
     * present, parseAnnotations keeps the last.
     */
    private static class MetaAnnotations {
        public XmlAttribute xmlAttributeAnnotation;
        public XmlElement xmlElementAnnotation;
        public XmlValue xmlValueAnnotation;
    }

    /**
     * Annotation data that affects how a member's own node is read. A non-null xmlElementsArray
     * makes deserializeNode read the node as a collection, and xmlElementNilable lets an xsi:nil
     * element become null.
     */
    private static class MetaParentAnnotation {
        public Vector<MetaXmlArrayElement> xmlElementsArray = null;
        public XmlElement xmlElement = null;
        public boolean xmlElementNilable = false;
    }

    /**
     * componentType and componentName start null and are filled on first use in
     * deserializeXmlArrayNode. Because these records sit inside the static caches, the filled
     * values are reused by later calls.
     */
    private static class MetaXmlArrayElement {
        public XmlElement xmlElementAnnotation = null;
        public Class<?> componentType = null;
        public String componentName = null;
    }

    /**
     * Returns null only when annotations is null. Otherwise it returns an object even if no
     * relevant annotation is present, in which case both xmlElementsArray and xmlElement stay
     * null. A later XmlElements replaces the list built from an earlier one.
     */
    private static MetaParentAnnotation parseParentAnnotations(Annotation[] annotations) {
        if (annotations == null) {
            return null;
        }

        final MetaParentAnnotation meta = new MetaParentAnnotation();

        for (Annotation annotation : annotations) {
            if (annotation instanceof XmlElements) {
                final XmlElement[] xmlElements = ((XmlElements) annotation).value();
                meta.xmlElementsArray = new Vector<MetaXmlArrayElement>(xmlElements.length);
                for (XmlElement xmlElement : xmlElements) {
                    final MetaXmlArrayElement arrayElement = new MetaXmlArrayElement();
                    arrayElement.xmlElementAnnotation = xmlElement;
                    meta.xmlElementsArray.add(arrayElement);
                }
            }

            if (annotation instanceof XmlElement) {
                meta.xmlElement = (XmlElement) annotation;
                meta.xmlElementNilable = meta.xmlElement.nillable();
            }
        }

        return meta;
    }

    /**
     * Rebuilds a value from a DOM node by type, in a fixed order: primitives and sPrimaryClasses
     * read as text, byte[] as base64, and enums by constant name. Then, for element nodes only,
     * come arrays, XmlElements collections, xsi:nil checks and finally plain objects. Any
     * non-element node for an object type throws, for example an Attr found for an XmlAttribute
     * member whose type is a custom class.
     */
    protected static Object deserializeNode(Node node, Object obj, Class<?> type,
            MetaParentAnnotation parentAnnotation, Map<String, String> gFieldNameMap)
            throws SerializerException {

        if (type.isPrimitive() || sPrimaryClasses.contains(type)) {
            // Primitive types -- they use a text value.
            return deserializeTextValue(node, type);
        } else if (type.equals(byte[].class)) {
            return deserializeBase64Value(node, type);
        } else if (type.isEnum()) {
            // Enums are stored as text values.
            final Object text = deserializeTextValue(node, String.class);
            // Enum.valueOf throws IllegalArgumentException when the text names no constant;
            // callers turn this into a SerializerException.
            return text == null ? null : Enum.valueOf((Class) type, text.toString());
        } else if (node instanceof Element) {
            if (type.isArray()) {
                // The element is an array -- get the array type.
                final Class<?> arrayType = type.getComponentType();
                return deserializeArrayNode((Element) node, arrayType, gFieldNameMap);
            } else {
                // Check if the parental annotation is either an @XmlElements or an @XmlElement.
                XmlElement xmlElement = null;
                boolean xmlElementNilable = false;
                if (parentAnnotation != null) {
                    if (parentAnnotation.xmlElementsArray != null) {
                        // The collection path returns before the xsi:nil check, so a nil element
                        // for a collection member gives an empty collection rather than null.
                        return deserializeXmlArrayNode((Element) node, type, parentAnnotation.xmlElementsArray,
                                gFieldNameMap);
                    } else if (parentAnnotation.xmlElement != null) {
                        xmlElement = parentAnnotation.xmlElement;
                        xmlElementNilable = parentAnnotation.xmlElementNilable;
                    }
                }

                // If the annotation is still missing look it up via reflection.
                if (xmlElement == null) {
                    // With no member-level XmlElement, a class-level XmlElement on the target type
                    // can still enable nil handling.
                    xmlElement = type.getAnnotation(XmlElement.class);
                    if (xmlElement != null) {
                        xmlElementNilable = xmlElement.nillable();
                    }
                }

                // Under DOM rules getAttributeNS returns an empty string when the attribute is
                // absent, so the comparison below needs no null check.
                final String nillable = ((Element) node).getAttributeNS(
                        "http://www.w3.org/2001/XMLSchema-instance", "nil");

                // xsi:nil is honoured only when nillable is declared; on a non-nillable member a
                // nil element is still turned into an instance.
                if (xmlElementNilable && nillable.equalsIgnoreCase("true")) {
                    return null;
                } else {
                    return deserializeObjectNode(node, obj, type, parentAnnotation, gFieldNameMap);
                }
            }
        } else {
            throw new SerializerNodeMismatchException("XML node is not an element: "
                    + node.toString());
        }
    }

    /**
     * Decodes base64 from the first child text node only. An element with no text child, or text
     * that fails to decode, yields null with no exception.
     */
    private static Object deserializeBase64Value(Node node, Class<?> type) {
        byte[] data = null;

        if (node instanceof Element && node.getFirstChild() instanceof Text) {
            Text valNode = (Text) node.getFirstChild();
            try {
                data = Base64Coder.decode(valNode.getData());
            } catch (Exception e) {
                data = null;
            }
        }

        return data;
    }

    /**
     * Always returns a non-null holder; annotations must be non-null, which holds for the
     * getAnnotations arrays that the callers pass.
     */
    private static MetaAnnotations parseAnnotations(Annotation[] annotations) {
        final MetaAnnotations result = new MetaAnnotations();
        for (Annotation annotation : annotations) {
            if (annotation instanceof XmlElement) {
                result.xmlElementAnnotation = (XmlElement) annotation;
            } else if (annotation instanceof XmlValue) {
                result.xmlValueAnnotation = (XmlValue) annotation;
            } else if (annotation instanceof XmlAttribute) {
                result.xmlAttributeAnnotation = (XmlAttribute) annotation;
            }
        }
        return result;
    }

    /**
     * Fills an object from an element. It creates the object with the type's no-argument
     * constructor when obj is null, or fills the given object. Superclass members are filled first
     * into the same object, then fields, then setters, using metadata cached per type and name
     * map. Child elements are indexed by name, so when two children share a name, the later one
     * wins for a single-valued member.
     */
    protected static Object deserializeObjectNode(final Node node, final Object obj,
            final Class<?> type, MetaParentAnnotation parentAnnotation,
            Map<String, String> gFieldNameMap) throws SerializerException {
        // This is a class type -- create a new instance if needed and start to
        // set the fields via reflection.
        Object instance;
        if (obj == null) {
            try {
                // Needs an accessible no-argument constructor; failures are reported with the XML
                // node name rather than the class name.
                instance = type.newInstance();
            } catch (IllegalAccessException e) {
                throw new SerializerException(String.format(
                        "Failed to create new instance of \"%s\".", node.getNodeName()), e);
            } catch (InstantiationException e) {
                throw new SerializerException(String.format(
                        "Failed to create new instance of \"%s\".", node.getNodeName()), e);
            }
        } else {
            instance = obj;
        }

        // The type may have a super type. Its fields must be initialized first.
        final Class<?> superType = type.getSuperclass();
        if (superType != null && !superType.equals(Object.class)) {
            // Recursively add all fields from all super classes.
            deserializeNode(node, instance, superType, parentAnnotation, gFieldNameMap);
        }

        // Get all available child elements and add them to the "children" map.
        final HashMap<String, Element> children = new HashMap<String, Element>();
        NodeList childList = node.getChildNodes();
        for (int i = 0; i < childList.getLength(); ++i) {
            Node child = childList.item(i);
            if (child instanceof Element) {
                // Keys are qualified names, prefix included, so an element written as "p:name" is
                // found only under "p:name".
                children.put(child.getNodeName(), (Element) child);
            }
        }

        // Check if we've already parsed the fields in the past. This is the case if the field
        // information is available.
        final String typeName = type.getName();
        // Cached names depend on the field name map.
        final String cacheKey = typeName + "|" + gFieldNameMap;
        Vector<FieldInfo> fields = sObjectFields.get(cacheKey);
        if (fields == null) {
            // Create new field vector.
            fields = new Vector<FieldInfo>();

            // Iterate over all declared fields.
            for (Field field : type.getDeclaredFields()) {
                if (XmlSerializeHelper.isSerializableField(field) && !field.isEnumConstant()
                        && !field.isSynthetic() && (field.getModifiers() & Modifier.STATIC) == 0) {

                    // This is a serializable field. Lookup the field name and
                    // initialize the node's value.
                    Annotation[] fieldAnnotations = field.getAnnotations();
                    String fieldName = XmlSerializeHelper.getFieldName(field, fieldAnnotations,
                            gFieldNameMap);

                    final FieldInfo rec = new FieldInfo();
                    rec.fieldName = fieldName;
                    rec.fieldType = field.getType();
                    rec.field = field;
                    rec.fieldAnnotations = parseAnnotations(fieldAnnotations);
                    rec.parentAnnotation = parseParentAnnotations(fieldAnnotations);
                    if ((rec.fieldAnnotations.xmlAttributeAnnotation != null && rec.fieldAnnotations.xmlAttributeAnnotation
                                    .required())
                            || (rec.fieldAnnotations.xmlElementAnnotation != null && rec.fieldAnnotations.xmlElementAnnotation
                                    .required())) {
                        rec.bRequired = true;
                    }
                    fields.add(rec);
                }
            }

            // The list is cached even when empty, so types without readable fields are not scanned
            // again.
            sObjectFields.put(cacheKey, fields);
        }

        // Iterate over all collected field information to set the objects values.
        for (FieldInfo rec : fields) {
            // A missing optional node gives null, and the field then keeps whatever value the
            // constructor or the superclass pass left in it.
            final Node childNode = lookupXmlValueNode(node, rec.fieldAnnotations, rec.bRequired,
                    rec.fieldName, rec.fieldType, children);
            if (childNode != null) {
                try {
                    // Deserialize the value and set the field accordingly.
                    final Object fieldVal;
                    fieldVal = deserializeNode(childNode, null, rec.fieldType, rec.parentAnnotation,
                            gFieldNameMap);
                    // As when serializing, the field must be accessible without setAccessible;
                    // Field.set also unboxes wrappers for primitive fields.
                    rec.field.set(instance, fieldVal);
                } catch (SerializerException e) {
                    Log.w(LOG_TAG, String.valueOf(e.getMessage()));
                    // Just pass this through.
                    throw e;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.w(LOG_TAG, e.getMessage());
                    throw new SerializerException(e);
                } catch (IllegalAccessException e) {
                    String msg = String.format(
                            "Failed to access public field: %s of type %s in %s",
                            rec.field.getName(),
                            rec.field.getClass().getName(), type.getName());
                    Log.w(LOG_TAG, e.getMessage());
                    throw new SerializerException(msg, e);
                }
            }
        }

        // Iterate over all method.
        Vector<MethodInfo> methods = sObjectMethods.get(cacheKey);
        if (methods == null) {
            methods = new Vector<MethodInfo>();
            for (Method method : type.getDeclaredMethods()) {
                // Setter methods are deserialized.
                if (XmlSerializeHelper.isSetterMethod(method)
                        && XmlSerializeHelper.isSerializableMethod(method)) {
                    final MethodInfo rec = new MethodInfo();
                    Annotation[] fieldAnnotations = method.getAnnotations();
                    String propertyName = XmlSerializeHelper.getPropertyName(method,
                            fieldAnnotations, gFieldNameMap);

                    rec.method = method;
                    // The setter's first parameter type is used as the property type for lookup
                    // and conversion.
                    rec.propertyType = method.getParameterTypes()[0];
                    rec.propertyName = propertyName;
                    rec.methodAnnotations = parseAnnotations(fieldAnnotations);
                    rec.parentAnnotation = parseParentAnnotations(fieldAnnotations);
                    if ((rec.methodAnnotations.xmlAttributeAnnotation != null && rec.methodAnnotations.xmlAttributeAnnotation
                            .required())
                            || (rec.methodAnnotations.xmlElementAnnotation != null && rec.methodAnnotations.xmlElementAnnotation
                                    .required())) {
                        rec.bRequired = true;
                    }

                    methods.add(rec);
                }
            }

            sObjectMethods.put(cacheKey, methods);
        }

        for (MethodInfo rec : methods) {
            final Node childNode = lookupXmlValueNode(node, rec.methodAnnotations, rec.bRequired,
                    rec.propertyName, rec.propertyType, children);
            if (childNode != null) {
                try {
                    // Deserialize the value and set the field accordingly.
                    Object[] args = new Object[1];
                    args[0] = deserializeNode(childNode, null, rec.propertyType,
                            rec.parentAnnotation, gFieldNameMap);
                    // The deserialized value is passed as the single argument. An exception from
                    // the setter body arrives as InvocationTargetException and is rethrown as a
                    // SerializerException with the method name.
                    rec.method.invoke(instance, args);
                } catch (SerializerException e) {
                    // Just pass this through.
                    Log.w(LOG_TAG, e.getMessage());
                    throw e;
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, e.getMessage());
                    throw new SerializerException(e);
                } catch (InvocationTargetException e) {
                    String msg = String.format(
                            "Internal error accessing setter method %s of class %s in %s",
                            rec.method.getName(), rec.method.getClass().getName(), type.getName());
                    Log.w(LOG_TAG, msg);
                    throw new SerializerException(msg, e);
                } catch (IllegalAccessException e) {
                    String msg = String.format(
                            "Failed to access public setter method %s of class %s in %s",
                            rec.method.getName(), rec.method.getClass().getName(), type.getName());
                    Log.w(LOG_TAG, e.getMessage());
                    throw new SerializerException(msg, e);
                }
            }
        }
        return instance;
    }

    /**
     * Finds the node holding one member's value, checking the annotations in priority order:
     * attribute, then XmlValue, then child element. For example, an XmlAttribute member "id" on
     * <item id="7"/> yields the Attr node with value "7". Returns null when nothing is found, but
     * throws SerializerMissingNodeException first if the member is required.
     */
    private static Node lookupXmlValueNode(Node node, MetaAnnotations annotations,
             boolean bRequired, String fieldName, Class<?> fieldType, HashMap<String, Element> children)
            throws SerializerException {
        Node childNode = null;

        // Check all three possible annotations. The first hit will be used.
        if (annotations.xmlAttributeAnnotation != null) {
            // All declared attributes are child nodes too.
            // Look up the attribute via the attribute's name.
            NamedNodeMap attributes = node.getAttributes();

            // getNamedItem matches the qualified attribute name, so the member name must include
            // any prefix used in the document.
            childNode = attributes.getNamedItem(fieldName);
        } else if (annotations.xmlValueAnnotation != null) {
            // The value is the nodes content specified as text first child
            // node.
            childNode = node.getFirstChild();
        } else {
            // For an element we search for a child with the elements name.
            childNode = children.get(fieldName);
        }

        // Check for errors. Report and missing nodes as error or warning,
        // depending on the annotation.
        if (childNode == null) {
            if (bRequired) {
                throw new SerializerMissingNodeException(String.format(
                        "Missing XML node \"%s\".", fieldName));
            } else {
                Log.v(LOG_TAG, String.format("Skipping optional XML node \"%s\".", fieldName));
            }
        }
        return childNode;
    }

    /**
     * Reads an array from an element whose element children must all carry the component name.
     * Text children such as whitespace are skipped, and any other element name throws
     * SerializerNodeMismatchException. For example, two matching children with whitespace between
     * them give an array of length 2.
     */
    protected static Object deserializeArrayNode(final Element parent, final Class<?> arrayType,
            final Map<String, String> gFieldNameMap) throws SerializerException {

        final NodeList childNodes = parent.getChildNodes();
        if (childNodes == null) {
            return null;
        }

        // Construct an array list as dynamic array to store the elements.
        // While parsing we won't know the size of the array until we
        // iterate over all array elements.
        final ArrayList<Object> elements = new ArrayList<Object>();
        final int nNumChilds = childNodes.getLength();
        if (nNumChilds > 0) {
            // Iterate over all child nodes.
            for (int i = 0; i < childNodes.getLength(); ++i) {
                Node n = childNodes.item(i);
                // If the node is an element. Search the corresponding content
                // and store it in the returning array.
                if (n instanceof Element) {

                    // If the string is the selected child node include it in
                    // the list.
                    String nodeName = n.getNodeName();
                    String localName = n.getLocalName();

                    // Check if the element name matches the annotations name.
                    String arrayElementName = XmlSerializeHelper.getArrayComponentName(arrayType,
                            gFieldNameMap);
                    // A class-level XmlElement on the component type overrides the helper's name,
                    // after trimming.
                    final XmlElement xmlElement = arrayType.getAnnotation(XmlElement.class);
                    if (xmlElement != null) {
                        // If there is an @XmlElement annotation -- use its name.
                        arrayElementName = xmlElement.name().trim();
                    }

                    // A child matches on either its qualified or its local name, so prefixed
                    // elements are accepted too.
                    if (arrayElementName.equals(nodeName) || arrayElementName.equals(localName)) {
                        // Match -- deserialize the elements child.
                        Object obj = null;
                        try {
                            obj = deserializeNode((Element) n, null, arrayType, null,
                                    gFieldNameMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Every failure inside an entry, including missing required nodes, is
                            // rewrapped here as a plain SerializerException with the original as
                            // cause.
                            throw new SerializerException("Failure while deserializing",e);
                        }
                        elements.add(obj);
                    } else {
                        // The element name doesn't match the array component name.
                        throw new SerializerNodeMismatchException();
                    }
                }
            }
        }

        // Allocate a new array of the selected size and move all items from
        // the arraylist into this one.
        final int nArraySize = elements.size();
        // The array is allocated at the exact collected size; Array.set unboxes each entry when
        // the component type is primitive.
        final Object retObj = Array.newInstance(arrayType, nArraySize);
        for (int i = 0; i < nArraySize; ++i) {
            Array.set(retObj, i, elements.get(i));
        }

        return retObj;
    }

    /**
     * Builds a collection from the element children of parent. A concrete class is created through
     * its no-argument constructor and must be a Collection; an interface type gets an ArrayList.
     * Each element child goes to the first entry whose component name matches its qualified or
     * local name and is read as that entry's type(). An element matching no entry throws, while
     * text children are ignored.
     */
    protected static Collection<?> deserializeXmlArrayNode(final Element parent,
            final Class<?> objType, final Vector<MetaXmlArrayElement> elements,
            final Map<String, String> gFieldNameMap) throws SerializerException {
        Collection<Object> collection;
        // Create a new instance of the class. This should normally be an
        // iterable. So try to create instance or use main class.
        if (!objType.isInterface()) {
            try {
                collection = (Collection<Object>) objType.newInstance();
            } catch (IllegalAccessException e) {
                throw new SerializerException("Can't get instance for " + objType.getName(), e);
            } catch (InstantiationException e) {
                throw new SerializerException("Can't get instance for " + objType.getName(), e);
            }
        } else {
            collection = new ArrayList<Object>();
        }

        if (parent == null) {
            return null;
        }

        final NodeList childNodes = parent.getChildNodes();
        if (childNodes == null) {
            return null;
        }

        final int nNumChilds = childNodes.getLength();
        if (nNumChilds > 0) {
            // Iterate over all child nodes.
            for (int i = 0; i < nNumChilds; ++i) {
                Node n = childNodes.item(i);
                // If the node is an element. Search the corresponding content
                if (n instanceof Element) {

                    String nodeName = n.getNodeName();
                    String localName = n.getLocalName();
                    // Iterate over all @XmlElement(s) and find the first match.
                    boolean bMatch = false;
                    for (MetaXmlArrayElement element : elements) {
                        XmlElement xmlElement = element.xmlElementAnnotation;
                        // Lookup names and type. Always use cached values!
                        Class<?> componentType = element.componentType;
                        String componentName = element.componentName;
                        // Name and type are worked out once per annotation entry and stored in the
                        // shared metadata, so later documents reuse them without calling the
                        // helper.
                        if (componentType == null || componentName == null) {
                            componentType = xmlElement.type();
                            componentName = XmlSerializeHelper.getIterableComponentName(
                                    componentType, xmlElement, gFieldNameMap);
                            element.componentName = componentName;
                            element.componentType = componentType;
                        }

                        if (componentName.equals(nodeName) || componentName.equals(localName)) {
                            Object obj = deserializeNode((Element) n, null, componentType, null,
                                    gFieldNameMap);
                            collection.add(obj);
                            bMatch = true;
                            break;
                        }
                    }

                    if (!bMatch) {
                        throw new SerializerException(
                                "Unexpected XML element discovered in list!");
                    }
                }
            }
        }
        return collection;
    }

    /**
     * Converts a node's text into fieldType through StringSerializer. Attr and Text nodes convert
     * directly. For an Element, no children or xsi:nil set to "true" gives null, so <name/> reads
     * as null rather than an empty string. Every child must be a Text node, which includes CDATA
     * sections, otherwise the call throws.
     */
    protected static Object deserializeTextValue(final Node node, final Class<?> fieldType)
            throws SerializerException {

        if (node instanceof Attr) {
            // A text node is an attribute -- the value string is already
            // provided.
            return StringSerializer.deserialize(node.getNodeValue(), fieldType);
        } else if (node instanceof Text) {
            // A text node already provides the value string.
            return StringSerializer.deserialize(node.getNodeValue(), fieldType);
        } else if (node instanceof Element) {

            final NodeList nodes = node.getChildNodes();
            final int nSize = nodes.getLength();
            if (nSize == 0) {
                // An empty element with and empty string and return default
                // values.
                return null;
            } else {
                final String nillable = ((Element) node).getAttributeNS(
                        "http://www.w3.org/2001/XMLSchema-instance", "nil");
                if (nillable != null && nillable.equalsIgnoreCase("true")) {
                    return null;
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < nSize; ++i) {
                        // Cast and check if the node type is right. All
                        // children must
                        // be of TEXT_NODE type, because the TextValue
                        // transformer does
                        // not allow nested elements.
                        final Node child = nodes.item(i);
                        if (!(child instanceof Text)) {
                            throw new SerializerException(
                                    "Failed to deserialize XML node value! Child is not a text node.");
                        } else {
                            // Add all text children to the string to allow
                            // manual formatting in the XML file (newlines will
                            // then be included also)
                            Object str = StringSerializer.deserialize(child.getNodeValue(),
                                    fieldType);
                            // Each text child is converted on its own, appended as a string and
                            // the whole joined text is converted once more. For example, String
                            // children "a" and "b" give "ab", and Integer children "4" and "2"
                            // give 42. A char[] result is turned into a String first, because
                            // appending the array object itself would add its identity text, not
                            // its characters.
                            sb.append(str instanceof char[] ? new String((char[]) str) : str);
                        }
                    }
                    return StringSerializer.deserialize(sb.toString(), fieldType);
                }
            }
        } else {
            // Reached for any other node kind and also for a null node, since instanceof is false
            // for null.
            throw new SerializerException("Failed to deserialize XML node value!");
        }
    }
}
