/*
 * Converts Java objects to W3C DOM documents and back by reflection, guided by the Xml*
 * annotations on fields and accessors. When writing, serialize hands the root element to
 * serializeNode. serializeNode writes basic values as text or attributes and arrays and iterables
 * as repeated child elements. Any other object goes through serializeObjectNode, which writes
 * superclasses first, then fields, then getters. When reading, the deserialize overloads parse the
 * input and check the root, and deserializeNode dispatches to text, Base64 or object handling.
 * deserializeObjectNode gets a statically cached per-class map from node names to members,
 * collects values from child elements and attributes, then assigns them through setters or fields.
 */
package com.obtazo.android.webdavbrowser.serializer;

import android.text.TextUtils;
import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import com.obtazo.android.serializer.annotation.XmlAnyElement;
import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElementWrapper;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlMixed;
import com.obtazo.android.serializer.annotation.XmlValue;
import com.obtazo.android.webdavbrowser.serializer.exception.SerializerException;
import com.obtazo.android.webdavbrowser.serializer.exception.SerializerNodeMismatchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import javax.xml.XMLConstants;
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

public class XmlSerializer
{
    // Variables
    // -----------------------------------------------------------------------
    protected static final int FLAG_ACCESS_FIELDS = 0x01;
    protected static final int FLAG_ACCESS_ANNOTATED_FIELDS = 0x02;
    protected static final int FLAG_ACCESS_SETTER = 0x04;
    protected static final int FLAG_ACCESS_PUBLIC_SETTER = 0x08;
    protected static final int FLAG_ACCESS_ANNOTATED_SETTER = 0x10;    
    protected static final int FLAG_ACCESS_PUBLIC_FIELDS = 0x02;
    protected static final int FLAG_ACCESS_TRANSIENT = 0x20;
    
    protected static final int MASK_ACCESS_FIELD = 0x01;
    protected static final int MASK_ACCESS_PROPERTY = 0x04;
    /**
     * 0x03 = 0x01 | 0x02: if either field bit is set in the word from
     * XmlSerializeHelper.getAccessFlags, both serializeObjectNode and extractInstanceInfos scan
     * the class's declared fields.
     */
    protected static final int MASK_ACCESS_ANY_FIELD = 0x03;
    /**
     * 0x1C = 0x04 | 0x08 | 0x10: any of these bits makes both directions scan declared methods,
     * for getters when serializing and for setters when deserializing.
     */
    protected static final int MASK_ACCESS_ANY_SETTER = 0x1C;    
    protected static final int MASK_ACCESS_DEFAULT = 0x12;
    protected static final int MASK_ACCESS_PUBLIC_MEMBER = 0x0A;
    protected static final int MASK_ACCESS_NONE = 0x02;    
    
    
    private static final String LOG_TAG = XmlSerializer.class.getSimpleName();

    /**
     * Map keys for the any-element member and for the XmlValue/XmlMixed member. Both contain '<'
     * and '>', which cannot occur in an XML name, so they never clash with an element or attribute
     * name looked up in the same map.
     */
    private static final String ANY_ELEMENT_NDX = "<*>";
    private static final String VALUE_FIELD_NDX = "<#>";
    
    /**
     * Types read from text by deserializeTextValue in addition to Java primitives; filled by the
     * static initializer.
     */
    private static Set<Class> sPrimaryClasses;
    /**
     * Cache from fully qualified class name to that class's node-name-to-member map, shared by all
     * instances and guarded by synchronizing on the map itself. Entries are never removed. Because
     * the key is the class name alone, names built with the nsDefinitions of the first
     * deserialization of a class are reused by every later call.
     */
    private static HashMap<String, HashMap<String, InstanceInfo>> sObjectInstances;
    private final DocumentBuilderFactory mXmlDocFactory;
    /**
     * DocumentBuilder is not guaranteed to be thread-safe, and this single builder is reused by
     * every serialize and deserialize call on the object.
     */
    private final DocumentBuilder mXmlDocBuilder;
    
    /**
     * Describes one settable member for deserialization: its node name, its type, the field or
     * setter that receives the value, and flags derived from its annotations. createInstanceInfo
     * fills it, and the same object may be stored under several keys of one member map.
     */
    private static class InstanceInfo
    {
        public String           instanceName;
        public Class<?>         instanceType;
        public MetaInstanceAnnotation instanceAnnotations = null;
        public Method           setterMethod;
        public Field            field; 
        public boolean          isArray;
        public boolean          isCollection;
        public boolean          isXmlElementWrapper;
        public boolean          isXmlValue;
        public boolean          isXmlMixed;
        public boolean          isXmlAnyElement;
        /**
         * Item class of a parameterized collection member; for a raw collection type it stays
         * null.
         */
        public Class<?>         genericType;
        public HashMap<String, Class<?>> elements;
        /**
         * For a wrapped collection, maps item element names to this same InstanceInfo;
         * deserializeInstances uses it as the member map inside the wrapper element.
         */
        public HashMap<String, InstanceInfo> wrappedElements;
        public boolean          bRequired = false;
    }
    
    /**
     * Annotations of one member, collected by parseInstanceAnnotations; the two nilable flags copy
     * nillable() so deserializeNode can test both at once.
     */
    private static class MetaInstanceAnnotation
    {
        public XmlElement xmlElement = null;
        public Vector<MetaXmlArrayElement> xmlElementsArray = null;
        public boolean xmlElementNilable = false;
        public XmlElementWrapper xmlElementWrapper;
        public boolean xmlElementWrapperNilable;
        public XmlValue xmlValue;
        public XmlMixed xmlMixed;
        public XmlAttribute xmlAttribute;
        public XmlAnyElement xmlAnyElement;
    }

    private static class MetaXmlArrayElement
    {
        public XmlElement xmlElementAnnotation = null;
        public Class<?> componentType = null;
        public String componentName = null;
    }
    

    // Methods
    // -----------------------------------------------------------------------
    public XmlSerializer() throws ParserConfigurationException
    {
        // Namespace awareness is required because deserialization matches nodes by getLocalName
        // and getNamespaceURI, which stay null for nodes parsed without it.
        mXmlDocFactory = DocumentBuilderFactory.newInstance();
       
        mXmlDocFactory.setNamespaceAware(true);
        mXmlDocFactory.setIgnoringComments(true);
        mXmlDocFactory.setIgnoringElementContentWhitespace(true);
        mXmlDocFactory.setValidating(false);
        
        // Don't resolve external entities where the parser allows turning them off
        try
        {
            // Each setFeature call sits in its own try, so a parser that rejects one feature still
            // gets the other.
            mXmlDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // feature not supported by this parser
        }
        
        try
        {
            mXmlDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // feature not supported by this parser
        }
        
        mXmlDocBuilder = mXmlDocFactory.newDocumentBuilder();
    }


    // Serialize object -----------------------------------------------------

    public Document serialize(
        String strDocumentName, 
        String strDocumentNS,
        Object objectData, 
        Class<?> objectType, 
        Annotation[] annotations, 
        Map<String, String> nsDefinitions) throws SerializerException
    {
        // Builds a new document whose root element is named strDocumentName, then writes
        // objectData into that root, so the object's members become the root's children and
        // attributes rather than a nested element.
        Log.v(LOG_TAG, "Start serialization: " + strDocumentName);

        DOMImplementation xmlDocImpl = mXmlDocBuilder.getDOMImplementation();
        DocumentType docType = xmlDocImpl.createDocumentType(strDocumentName, null, null);
        
        Document xmlDoc = null;
        
        // A null or empty namespace creates the root without one; otherwise the xmlns attribute is
        // also set explicitly, so the declaration exists as an ordinary attribute on the root.
        if (TextUtils.isEmpty(strDocumentNS))
        {            
            xmlDoc = xmlDocImpl.createDocument(null, strDocumentName, docType);
        }
        else
        {
            xmlDoc = xmlDocImpl.createDocument(strDocumentNS, strDocumentName, docType);
            xmlDoc.getDocumentElement().setAttribute("xmlns", strDocumentNS);            
 
        }
        
        Element element = xmlDoc.getDocumentElement();
        
        
        // The map is passed to every naming helper further down, so it is made non-null once here.
        if (nsDefinitions == null)
            nsDefinitions = new HashMap<String, String>(); 
        
        XmlSerializer.serializeNode(
                xmlDoc, 
                element,
                objectData, 
                objectType, 
                annotations, 
                null,
                nsDefinitions);

        Log.v(LOG_TAG, "Finish serialization: " + strDocumentName);
        
        return xmlDoc;
    }
    
    // Deserialize object ---------------------------------------------------
    
    public Object deserialize(InputStream inStream,
                              String strDocumentName,
                              String strDocumentNS,
                              Class<?> objectType,
                              Annotation[] annotations,
                              Map<String, String> nsDefinitions) throws SerializerException
    {
        // Parse failures and I/O failures both become SerializerException with the original
        // exception as cause, then the parsed document goes through the Document overload.
        Document xmlDoc;

        try
        {
            xmlDoc = mXmlDocBuilder.parse(inStream);
        }
        catch (IOException e)
        {
            throw new SerializerException(e.getMessage(), e);
        }
        catch (SAXException e)
        {
            throw new SerializerException(e.getMessage(), e);
        }

        
        Object rootElementInstance = deserialize(xmlDoc, strDocumentName, strDocumentNS, objectType, annotations, nsDefinitions);

        return rootElementInstance;
    }
    
    public Object deserialize(String strSource,
                              String strDocumentName,
                              String strDocumentNS,
                              Class<?> objectType,
                              Annotation[] annotations,
                              Map<String, String> nsDefinitions) throws SerializerException
    {
        // Same as the stream overload, but the XML is read from a string through a StringReader.
        Document xmlDoc;
        
        try
        {
            xmlDoc = mXmlDocBuilder.parse(new InputSource(new StringReader(strSource)));
        }
        catch (IOException e)
        {
            throw new SerializerException(e.getMessage(), e);
        }
        catch (SAXException e)
        {
            throw new SerializerException(e.getMessage(), e);
        }

        Object rootElementInstance = deserialize(xmlDoc, strDocumentName, strDocumentNS, objectType, annotations, nsDefinitions);

        return rootElementInstance;

    }
    
    public Object deserialize(
        Document xmlDoc,
        String strDocumentName,
        String strDocumentNS,
        Class<?> objectType, 
        Annotation[] annotations, 
        Map<String, String> nsDefinitions) throws SerializerException
    {
        // The root's local name and namespace must equal the expected ones before any object is
        // built; a missing local name is rejected first.
        Element rootElement = xmlDoc.getDocumentElement();
        String rootNodeName = rootElement.getLocalName();
        String rootNodeNS = rootElement.getNamespaceURI();
        
        if (TextUtils.isEmpty(rootNodeName))
            throw new SerializerException("Missing root node name.");
        
        
        // Falls back to a literal xmlns attribute when the parser reported no namespace URI for
        // the root.
        if (TextUtils.isEmpty(rootNodeNS)
            && rootElement.hasAttribute("xmlns"))
        {
            rootNodeNS = rootElement.getAttribute("xmlns");                    
        }
        
        // Empty becomes null because TextUtils.equals treats "" and null as different. A document
        // without a namespace therefore matches only when strDocumentNS is null; passing "" for
        // such a document throws.
        if (TextUtils.isEmpty(rootNodeNS))
            rootNodeNS = null;
        
        if (!TextUtils.equals(strDocumentName, rootNodeName)
            || !TextUtils.equals(strDocumentNS, rootNodeNS))
        {
            throw new SerializerException("Document name and namespace do not match target type.");
        }
        
        if (nsDefinitions == null)
        {
            nsDefinitions = new HashMap<String, String>();
        }
        
        // annotations describe the root member itself, such as its nillable setting; null
        // annotations give a null MetaInstanceAnnotation, which deserializeNode accepts.
        MetaInstanceAnnotation r = parseInstanceAnnotations(annotations);
        
        Object rootElementInstance = deserializeNode(
            rootElement, 
            objectType, 
            false, // isAnyElement
            r, 
            nsDefinitions);
        
        return rootElementInstance;
    }
    

    
    // Utility methods ------------------------------------------------------
    
    protected static boolean serializeTextValue(Document xmlDoc, 
        Element parent, 
        String strValue, 
        String strAttributeName) throws SerializerException
    {
        // A null value writes nothing and still reports success, so a null String member leaves
        // neither text nor attribute behind.
        if (strValue == null)
            return true;
        
        // A non-null attribute name routes the value into an attribute of parent and an empty name
        // is rejected; a null name appends a text node to parent. Every path that returns gives
        // true, and failures come as exceptions.
        if (strAttributeName != null)
        {
            if (strAttributeName.length() == 0)
                throw new SerializerException("Invalid AttributeName for XML Node.");
            
            parent.setAttribute(strAttributeName, strValue);
        }
        else
        {
            Text text = xmlDoc.createTextNode(strValue);
            parent.appendChild(text);
        }
        
        return true;
        
    }
    
    protected static boolean serializeNode(
        Document xmlDoc, 
        Element parent,
        Object objectData, 
        Class<?> objectType, 
        Annotation[] annotations, 
        String strAttributeName, 
        Map<String, String> nsDefinitions) throws SerializerException
    {
        try
        {
        
            // The checks run in order: text and basic types first, so only those may become
            // attributes; arrays before Iterable; anything else is treated as a bean. Primitive
            // values arrive boxed because objectData is an Object, and are written with toString.
            if (objectType.equals(String.class))
                return serializeTextValue(xmlDoc, parent, (String)objectData, strAttributeName);
            if (objectType.equals(StringBuffer.class))
                return serializeTextValue(xmlDoc, parent, (String)objectData.toString(), strAttributeName);
            if (objectType.equals(char[].class))
                return serializeTextValue(xmlDoc, parent, new String((char[])objectData), strAttributeName);
            if (objectType.isPrimitive())
                return serializeTextValue(xmlDoc, parent, objectData.toString(), strAttributeName);
            if (objectType.equals(Boolean.class))
                return serializeTextValue(xmlDoc, parent, ((Boolean)objectData).toString(), strAttributeName);
            if (objectType.equals(Integer.class))
                return serializeTextValue(xmlDoc, parent, ((Integer)objectData).toString(), strAttributeName);
            if (objectType.equals(Long.class))
                return serializeTextValue(xmlDoc, parent, ((Long)objectData).toString(), strAttributeName);
            if (objectType.equals(Double.class))
                return serializeTextValue(xmlDoc, parent, ((Double)objectData).toString(), strAttributeName);
            if (objectType.equals(Float.class))
                return serializeTextValue(xmlDoc, parent, ((Float)objectData).toString(), strAttributeName);            
            
            // Enums are written with toString, so an enum that overrides toString produces that
            // text.
            if (objectType.equals(Enum.class) || objectData instanceof Enum)
                return serializeTextValue(xmlDoc, parent, objectData.toString(), strAttributeName);            
            
            // Past this point the value is not a basic type, so an attribute name here means an
            // XmlAttribute placed on a complex member.
            if (strAttributeName != null)
                throw new SerializerException(String.format(
                    "XmlAttribute may only be defined for basic types.\n"
                    + "Found for XmlAttribute \"%s\" in \"%s\" of type \"%s\"", 
                    strAttributeName,
                    parent.getNodeName(),
                    objectType.getSimpleName()));
                    
            if (objectType.isArray())
            {
                return serializeArrayNode(xmlDoc, parent, objectData, objectType, objectType.getComponentType(), annotations, nsDefinitions);
            }
    
            // An Iterable needs @XmlElements to name and type its items. Null annotations make the
            // loop throw a NullPointerException, which the catch below turns into a
            // SerializerException.
            if (objectData instanceof Iterable)
            {
                // bei iterable brauchen wir unbedingt ein XmlElements
                for (Annotation annotation: annotations)
                {
                    if (annotation instanceof XmlElements)
                    {
                        XmlElements anno = (XmlElements)annotation;
                    
                        return serializeXmlArrayNode(xmlDoc, parent, objectData, objectType, anno.value(), nsDefinitions);
                    }                    
                }
                
                throw new SerializerException(String.format("Iteratable object %s required @XmlElements annotation", 
                    objectType.getName()));
            }
    
            return serializeObjectNode(xmlDoc, parent, objectData, objectType, strAttributeName, nsDefinitions);
        
        }
        catch (NullPointerException e)
        {
            // Any NullPointerException in this call, such as a null boxed value reaching toString,
            // becomes a SerializerException naming the parent element. Nested serializeNode calls
            // convert their own first, so the reported parent is the innermost one.
            e.printStackTrace();
            String msg;
            msg = "Failed to serialize child for " + parent.getNodeName();
            throw new SerializerException(msg);
        }
        
        
    }

    protected static boolean serializeArrayNode(
        Document xmlDoc, 
        Element parent, 
        Object objectData, 
        Class<?> objectType,
        Class<?> componentType, 
        Annotation[] annotations, 
        Map<String, String> nsDefinitions) throws SerializerException
    {
        // Every item gets the same element name, derived from the declared component type, while
        // its content is written according to the item's runtime class.
        String componentName = XmlSerializeHelper.getArrayComponentName(componentType, nsDefinitions);
        
        // hier brauchen wir kein objectType, da wir ohnedies immer die class des entsprechenden elements
        // des arrays heran nehmen
        
        Object[] array = (Object[])objectData;
        
        // objectData must be an array of a reference type; a primitive array such as byte[] fails
        // the cast to Object[] with a ClassCastException, which serializeNode does not catch.
        for (Object o : array)
        {
            // Null items are skipped, so the output can have fewer elements than the array has
            // slots: {"a", null, "b"} yields two child elements.
            if (o != null)
            {
                Element e = xmlDoc.createElement(componentName);
                serializeNode(xmlDoc, e, o, o.getClass(), null, null, nsDefinitions);
                // Items are appended directly to parent, with no enclosing element of their own.
                parent.appendChild(e);
            }
        }
        
        return true;
    }
    
    
    
    protected static boolean serializeXmlArrayNode(
        Document xmlDoc, 
        Element parent, 
        Object objectData, 
        Class<?> objectType, 
        XmlElement[] annotationsValues,
        Map<String, String> nsDefinitions) throws SerializerException
    {
        // For each item, the first @XmlElements entry whose type() accepts the item wins. An entry
        // for a subclass must therefore be listed before the entry for its superclass, or the
        // superclass name is used.
        Iterable<?> arr = (Iterable<?>)objectData;
        
        for (Object o : arr)
        {
            Class<?> oclass = (o != null) ? o.getClass() : null;
            boolean isProcessed = false;
            
            // Null items are skipped; a non-null item that matches no entry aborts with
            // SerializerNodeMismatchException.
            if (o != null)
            {
                for (XmlElement xmlElement: annotationsValues)
                {
                    Class<? extends Object> oType = xmlElement.type();
                    
                    if (oType.isInstance(o))
                    {
                        String componentName = XmlSerializeHelper.getIterableComponentName(oclass, xmlElement, nsDefinitions);                        
                        Element e = xmlDoc.createElement(componentName);
                        
                        // serializeNode returns true on every path that does not throw, so
                        // isProcessed stays false only when no entry matched.
                        isProcessed = serializeNode(xmlDoc, e, o, o.getClass(), null, null, nsDefinitions);
                        parent.appendChild(e);                        
                        
                        break;
                    }                    
                }
                
                if (!isProcessed)
                {
                    throw new SerializerNodeMismatchException(String.format(
                        "Content of iterable \"%s\" doesn't match the annotation \"%s\" in \"%s\".", 
                            oclass.toString(), 
                            objectType.toString(),
                            objectType.getName()));
                }
            }
        }
        
        return true;
    }


    protected static boolean serializeObjectNode(
        Document xmlDoc, 
        Element parent, 
        Object objectData, 
        Class<?> objectType, 
        String strAttributeName, 
        Map<String, String> nsDefinitions) throws SerializerException
    {
            
        Field[] fields;
        Method[] methods;

        // The access flags of this class decide whether its declared fields, its getters, or both
        // are written.
        int flags = XmlSerializeHelper.getAccessFlags(objectType);
        
        // Serialize base class
        Class<?> baseClass = objectType.getSuperclass();
        
        // The superclass chain is written first by recursion, each level with its own access
        // flags, so inherited members precede the class's own members in parent. Recursion stops
        // at Object.
        if (baseClass != null
                && !baseClass.equals(Object.class)
                && !baseClass.equals(objectType))
        {
            serializeObjectNode(xmlDoc, parent, objectData, baseClass, null, nsDefinitions);
        }


        // -------------------------------------------------------------------
        
        // Field nodes
        // -------------------------------------------------------------------
        if ((flags & MASK_ACCESS_ANY_FIELD) != 0)
        {
            // getDeclaredFields returns fields in no particular order, so the order of the
            // resulting child elements follows whatever order the runtime reports.
            fields = objectType.getDeclaredFields();

            for (Field field : fields)
            {
                // Ignore static fields or not allowed fields
                // ---------------------------------------------------------------
                if (!XmlSerializeHelper.isSerializableField(field, flags)
                        || field.isEnumConstant()
                        || field.isSynthetic()
                        || ((field.getModifiers() & Modifier.STATIC) != 0))
                {
                    continue;
                }
    
                try
                {
                    if (field.isAccessible() == false)
                    {
                        // setAccessible lets private fields be read once the access flags admit
                        // them.
                        field.setAccessible(true);
                    }
    
                    Annotation[] annotations = field.getAnnotations();
                    String fieldName = XmlSerializeHelper.getFieldName(field, annotations, nsDefinitions);
    
                    // The node name comes from the helper, which may use the annotations and
                    // nsDefinitions; the value is read from this object and written according to
                    // the field's declared and generic type.
                    serializeObjectValueNode(
                            xmlDoc, parent,
                            fieldName,
                            field.get(objectData),
                            field.getType(),
                            field.getGenericType(),
                            annotations,
                            nsDefinitions);
                }
                catch (IllegalAccessException e)
                {
                    String msg = String.format(
                        "Failed to access public field: %s of type %s in %s",
                        field.getName(), 
                        field.getClass().getName(), 
                        objectType.getName());
                    
                    Log.w(LOG_TAG, msg);
                    throw new SerializerException(msg, e);
                }
            }
        }

        // Getters are chosen by the setter access bits. For one class, all field-derived nodes
        // come before all getter-derived ones.
        if ((flags & MASK_ACCESS_ANY_SETTER) != 0)
        {
            // Method nodes
            // ---------------------------------------------------------------
            methods = objectType.getDeclaredMethods();
    
            for (Method method : methods)
            {
                // ignore any method that is not a getter
                if (!XmlSerializeHelper.isGetterMethod(method))
                    continue;
                    
                if (!XmlSerializeHelper.isSerializableMethod(method, flags))
                    continue;
                    
                Annotation[] annotations = method.getAnnotations();
                Class<?> objectClass = method.getReturnType();                
                String propertyName = XmlSerializeHelper.getPropertyName(method, annotations, nsDefinitions);
                
                try
                {
                    
                    if (method.isAccessible() == false)
                    {
                        method.setAccessible(true);
                    }

                    
                    
                    // The getter is called with no arguments, and its declared return type, not
                    // the runtime class of the result, selects how the value is written.
                    serializeObjectValueNode(
                            xmlDoc, parent, 
                            propertyName, 
                            method.invoke(objectData, (Object[])null), 
                            objectClass,
                            method.getGenericReturnType(),
                            annotations,
                            nsDefinitions);
                }
                catch (SecurityException e)
                {
                    throw new SerializerException(String.format("Failed to access public getter: %s of type %s in %s",
                        method.getName(), method.getClass().getName(), objectType.getName()), 
                        e);
                }
                catch (IllegalArgumentException e)
                {
                    throw new SerializerException(String.format("Failed to access public getter: %s of type %s in %s",
                        method.getName(), method.getClass().getName(), objectType.getName()), 
                        e);
                }
                catch (IllegalAccessException e)
                {
                    throw new SerializerException(String.format("Failed to access public getter: %s of type %s in %s",
                        method.getName(), method.getClass().getName(), objectType.getName()), 
                        e);
                }
                catch (InvocationTargetException e)
                {
                    throw new SerializerException(String.format("Internal error accessing getter method: %s of type %s in %s: %s",
                        method.getName(), method.getClass().getName(), objectType.getName(), e.getMessage()), 
                        e);
                }
                catch (SerializerException e)
                {
                    // Rethrown unchanged so that an error from nested serialization keeps its own
                    // message instead of being wrapped again by the general catch below.
                    throw e;
                }
                catch (Exception e)
                {
                    throw new SerializerException(String.format("Internal error: %s ", 
                            e.getMessage()), 
                            e);
                }
            }
        }
        
        return true;
    }
        
    
    protected static void serializeObjectValueNode(
        Document xmlDoc,
        Element element,
        String fieldName,
        Object fieldValue, 
        Class<?> fieldType, 
        Type genericType,
        Annotation[] annotations,
        Map<String, String> nsDefinitions) throws SerializerException
    {
        // Decides how one member appears in element: as the element's own content (XmlValue), as a
        // run of mixed items (XmlMixed), as an attribute (XmlAttribute), or, by default, as a
        // child element.
        XmlElement xmlElement = null;    
        XmlElementWrapper xmlElementWrapper = null;
        XmlValue xmlValue = null;
        XmlMixed xmlMixed = null;
        XmlAttribute xmlAttribute = null;
        boolean bRequired = false;
        boolean bNullable = false;
        boolean bCollection = false;
        int specialAnnotationNr = 0;
        
        // XmlElement, XmlElementWrapper, XmlAttribute, XmlValue and XmlMixed each count once, and
        // XmlElements is not counted. So @XmlElementWrapper with @XmlElements passes, but
        // @XmlElement with @XmlAttribute gives a count of 2 and throws below.
        for (int i=0; i < annotations.length; i++)
        {
            Annotation annotation = annotations[i];
            
            if (annotation instanceof XmlElement)
            {               
                xmlElement = ((XmlElement)annotation);
                specialAnnotationNr++;
            }
            else if (annotation instanceof XmlElementWrapper)
            {
                xmlElementWrapper = ((XmlElementWrapper)annotation);
                specialAnnotationNr++;
            }
            else if (annotation instanceof XmlAttribute)
            {
                xmlAttribute = (XmlAttribute)annotation;
                specialAnnotationNr++;                
            }
            else if (annotation instanceof XmlValue)
            {
                xmlValue = (XmlValue)annotation;
                specialAnnotationNr++;                
            }
            
            if (annotation instanceof XmlMixed)
            {
                xmlMixed = ((XmlMixed)annotation);
                specialAnnotationNr++;
            }
        }        
        
        if (specialAnnotationNr > 1)
        {
            throw new SerializerException(String.format(
                "The annotations @XmlElement, @XmlAttribute and @XmlValue are " +
                "mutually exclusive! (%s.%s)", 
                element.getNodeName(),
                fieldName));
        }
        
        if (xmlValue != null)
        {
            // XmlValue writes into the enclosing element itself, with no child element and no
            // name.
            serializeNode(xmlDoc, element, fieldValue, fieldType, annotations, null, nsDefinitions);
        }
        else if (xmlMixed != null)
        {
            // Each item is written into element once per type argument of the declared generic
            // type, with that argument as its type; for example, a List<String> writes each string
            // as a text node. A raw collection type is not a ParameterizedType and writes nothing.
            if (XmlSerializeHelper.inherits(fieldType, Collection.class))
            {
                Collection<?> arr = (Collection<?>)fieldValue;
                
                for (Object o : arr)
                {
                    Type type = genericType;
                    
                    if (type instanceof ParameterizedType)
                    {
                        ParameterizedType pt = (ParameterizedType)type;
                        Type[] typeArguments = pt.getActualTypeArguments();
                        
                        for (Type t : typeArguments)
                        {
                            Class<?> genericTypeClass = (Class<?>)t;
                        
                            serializeNode(xmlDoc, element, o, genericTypeClass, annotations, null, nsDefinitions);
                        }
                    }
                    
                }
            }
            else
            {
                throw new SerializerException("XmlMixed is supported for Collections only. "
                        + "Failed for " + fieldType.getSimpleName());
            }
        }
        else if (xmlAttribute != null)
        {
            // Optional added only on need
            // required allways added
            if (xmlAttribute.required() || (fieldValue != null))
            {
                // A required attribute whose value is null still reaches serializeNode. A null
                // String writes nothing there, while a null boxed number fails in toString and
                // comes back as a SerializerException.
                serializeNode(xmlDoc, element, fieldValue, fieldType, annotations, fieldName, nsDefinitions);
            }            
        }
        else
        {
            // Only XmlElement supplies required and nillable here; without it, a null member is
            // simply omitted.
            if (xmlElement != null)
            {
                bRequired = xmlElement.required();
                bNullable = xmlElement.nillable();
            }
            
            // An unwrapped array or collection writes its items straight into element. With a
            // wrapper, a child element named fieldName is created and the items go inside it.
            if ((fieldType.isArray() || inherits(fieldType, Collection.class))
                && (xmlElementWrapper == null))
            {
                bCollection = true;
            }            
            
            if (fieldValue != null)
            {
                Element child;
                                
                if (!bCollection)
                {
                    child = xmlDoc.createElement(fieldName);
                    serializeNode(xmlDoc, child, fieldValue, fieldType, annotations, null, nsDefinitions);
                    element.appendChild(child);
                }
                else
                {
                    serializeNode(xmlDoc, element, fieldValue, fieldType, annotations, null, nsDefinitions);
                }
            }
            else
            {
                // Example: @XmlElement(required=true, nillable=false) on a null member throws;
                // nillable=true gives an empty child with xsi:nil="true"; with neither flag,
                // nothing is written.
                if (bRequired && !bNullable)
                {
                    throw new SerializerException(String.format(
                        "Element %s is must not be NULL as it " +
                        "is neither optional nor nillable.", 
                        fieldName));
                }
                
                // set nil attribute if nullable; don't when value is a collection -> there is not always a container 
                // in case that the collection makes use of child elements
                if (bNullable && !bCollection)
                {
                    Element child;
                    
                    child = xmlDoc.createElement(fieldName);
                    child.setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:nil", "true");
                    element.appendChild(child);                    
                    // The xsi prefix is declared on the document root. Each further nil element
                    // just sets the same attribute again with the same value.
                    xmlDoc.getDocumentElement().setAttribute("xmlns:xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
                }
            }
        }
    }

    // DESERIALIZATION ==================================================================================================================
    
    
    
    static
    {
        // Primitive types need no entry because deserializeNode tests isPrimitive separately.
        sPrimaryClasses = new HashSet<Class>();
        
        sPrimaryClasses.add(String.class);
        sPrimaryClasses.add(StringBuffer.class);
        sPrimaryClasses.add(char[].class);
        sPrimaryClasses.add(Boolean.class);
        sPrimaryClasses.add(Integer.class);
        sPrimaryClasses.add(Long.class);
        sPrimaryClasses.add(Double.class);
        sPrimaryClasses.add(Float.class);
        
        sObjectInstances = new HashMap<String, HashMap<String,InstanceInfo>>();
    }


    protected static Object deserializeNode(
        Node node,
        Class<?> objectType,
        boolean isAnyElement,
        MetaInstanceAnnotation metaInstanceAnnotation,
        Map<String, String> nsDefinitions) throws SerializerException
    {
        // XmlAnyElement instances get the raw DOM node
        if (isAnyElement)
        {
            // An any-element member receives the DOM node itself. A declared type other than
            // Object or Element is only logged here, and assigning the node may then fail when the
            // member is set.
            if (!objectType.equals(Object.class) && !objectType.equals(Element.class))
            {
                Log.w(LOG_TAG, "For XmlAnyElement the object type should be \"Object\" or \"Element\". Found:"
                    + objectType.getSimpleName());
            }
            
            return node;
        }
        
        // Object alone does not say which class to build, so it is accepted only for any-element
        // members.
        if (objectType.equals(Object.class))
            throw new SerializerException("Deserialize Object<?> without additional type info is not supported.");
        
        // Primitive and text types go to deserializeTextValue, which accepts attribute, text and
        // element nodes; byte[] is read as Base64.
        if (objectType.isPrimitive() || sPrimaryClasses.contains(objectType))
            return deserializeTextValue(node, objectType);
        
        if (objectType.equals(byte[].class))
            return deserializeBase64Value(node, objectType);
        
        // Only elements can carry bean content, so an attribute or text node mapped to a bean type
        // is rejected.
        if (!(node instanceof Element))
            throw new SerializerNodeMismatchException("XML node is not an element: " + node.toString());
        
        // xsi:nil="true", in any letter case, yields null only when the member's XmlElement or
        // XmlElementWrapper is nillable; otherwise the element is read as a bean and the attribute
        // has no effect.
        boolean bNillable = metaInstanceAnnotation != null
            && (metaInstanceAnnotation.xmlElementNilable | metaInstanceAnnotation.xmlElementWrapperNilable);
        
        String nilAttr = ((Element)node).getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil");
        
        if (bNillable && nilAttr.equalsIgnoreCase("true"))
            return null;
        
        return deserializeObjectNode(node, objectType, metaInstanceAnnotation, nsDefinitions);
    }


    private static Object deserializeBase64Value(Node node, Class<?> objectType)
    {
        // Only the element's first child is decoded, and only if it is a text node. An empty
        // element, an attribute node or data that makes Base64Coder throw all give null rather
        // than an exception.
        byte[] result = null;
        Text nodeData = null;
        
        if (node instanceof Element)
        {
            if (node.getFirstChild() instanceof Text)
            {
                nodeData = (Text)node.getFirstChild();
                try
                {
                    result = Base64Coder.decode(nodeData.getData());
                }
                catch (Exception ex)
                {
                    // invalid Base64 data yields null
                }
            }            
        }
        
        return result;
    }

    // [util]
    private static MetaInstanceAnnotation parseInstanceAnnotations(Annotation[] annotations)
    {
        // Null annotations give null, but any array, even an empty one, gives an object;
        // createInstanceInfo relies on this when it reads its fields without a null check.
        if (annotations == null)
            return null;
        
        MetaInstanceAnnotation r = new MetaInstanceAnnotation();
        
        for (Annotation annotation : annotations)
        {
            // Each XmlElements entry becomes one MetaXmlArrayElement in annotation order, which is
            // the order in which createInstanceInfo registers item names.
            if (annotation instanceof XmlElements)
            {
                XmlElement[] xmlElements = ((XmlElements)annotation).value();
                
                int nrElements = xmlElements.length; 
                r.xmlElementsArray = new Vector<MetaXmlArrayElement>(nrElements);

                for (XmlElement xmlElement : xmlElements)
                {
                    MetaXmlArrayElement xmlArrayElement = new MetaXmlArrayElement();
                    xmlArrayElement.xmlElementAnnotation = xmlElement;
                
                    r.xmlElementsArray.add(xmlArrayElement);                                    
                }
            }
            
            if (annotation instanceof XmlElement) 
            {
                r.xmlElement = (XmlElement)annotation;
                r.xmlElementNilable = r.xmlElement.nillable();
            }
            
            if (annotation instanceof XmlElementWrapper) 
            {
                r.xmlElementWrapper = (XmlElementWrapper)annotation;
                r.xmlElementWrapperNilable = r.xmlElementWrapper.nillable();
            }
            
            if (annotation instanceof XmlValue)
            {
                r.xmlValue = (XmlValue)annotation;
            }
            
            if (annotation instanceof XmlMixed)
            {
                r.xmlMixed = (XmlMixed)annotation;
            }
            
            if (annotation instanceof XmlAttribute)
            {
                r.xmlAttribute = (XmlAttribute)annotation;
            }
            
            if (annotation instanceof XmlAnyElement)
            {
                r.xmlAnyElement = (XmlAnyElement)annotation;
            }
        }
        
        return r;
    }

    // [util]    

    private static boolean inherits(Class<?> source, Class<?> base)
    {
        // True when source is base or a subtype of it, for example ArrayList against Collection.
        return source.equals(base) || base.isAssignableFrom(source);
    }
        
    // [util]
    // -------------------------------------------------------------------------------------------------------------------------
    private static void createInstanceInfo(
        HashMap<String, InstanceInfo> fieldInfos,
        String name,
        Class<?> fieldClass,
        Type type,
        Annotation[] annotations,
        Field field,
        Method setterMethod,
        Class<?> objectType) 
    {
        Class<?> genericClass;
        
        
        // Builds one member description and registers it in fieldInfos under every key by which
        // its XML nodes will be looked up. A later put with the same key replaces an earlier one.
        InstanceInfo i = new InstanceInfo();
        i.instanceName = name;
        i.instanceType = fieldClass;
        i.field = field;
        i.setterMethod = setterMethod;
        
        
        // analyze annotations

        i.instanceAnnotations = parseInstanceAnnotations(annotations);

        // isCollection uses assignability, so any Collection subtype counts, while a Map does not.
        i.isCollection = inherits(i.instanceType, Collection.class);
        i.isArray = i.instanceType.isArray();
        i.isXmlElementWrapper = (i.instanceAnnotations.xmlElementWrapper != null);
        i.isXmlValue = (i.instanceAnnotations.xmlValue != null);
        i.isXmlMixed = (i.instanceAnnotations.xmlMixed != null);
        i.isXmlAnyElement = (i.instanceAnnotations.xmlAnyElement != null);
        
        if ((i.instanceAnnotations.xmlAttribute != null && i.instanceAnnotations.xmlAttribute.required())
            || (i.instanceAnnotations.xmlElement != null && i.instanceAnnotations.xmlElement.required())
            || (i.instanceAnnotations.xmlElementWrapper != null && i.instanceAnnotations.xmlElementWrapper.required()))
        {
            i.bRequired = true;
        }
        
        // For a collection, the item class comes from the type argument. Each argument must be a
        // plain Class for the cast, and with several arguments the last one is kept.
        if (i.isCollection
            && type instanceof ParameterizedType)
        {
            ParameterizedType pt = (ParameterizedType)type;
            Type[] types = pt.getActualTypeArguments();

            for (int a = 0, n = types.length; a < n; a++)
            {
                genericClass = (Class<?>)types[a];
                i.genericType = genericClass;
            }                            
        }                    
        
        
        Vector<MetaXmlArrayElement> xmlElements = i.instanceAnnotations.xmlElementsArray; 
        
        // Item names from @XmlElements are registered in wrappedElements for a wrapped member. For
        // an unwrapped member they go directly into fieldInfos, so the item elements are found as
        // children of the object itself.
        if (xmlElements != null)
        {
            for (MetaXmlArrayElement a : xmlElements)
            {
                XmlElement xmlElement = a.xmlElementAnnotation;
                String elementName = xmlElement.name();
                
                if (i.elements == null)
                    i.elements = new HashMap<String, Class<?>>();
                
                // elements keeps every entry, so deserializeInstances can map each collection
                // child's element name to its class.
                i.elements.put(elementName, xmlElement.type());
                
                if (!TextUtils.isEmpty(elementName))
                {
                    if (i.isXmlElementWrapper)
                    {
                        if (i.wrappedElements == null)
                            i.wrappedElements = new HashMap<String,InstanceInfo>();
                        
                        i.wrappedElements.put(xmlElement.name(), i);
                    }
                    else
                    {
                        fieldInfos.put(xmlElement.name(), i);
                    }
                }
            }
        }
        
        // A plain member is stored under its name, and so is a wrapped collection, whose name is
        // that of the wrapper element. An unwrapped collection without @XmlElements is also stored
        // under its name, which then names each item. An unwrapped collection with @XmlElements is
        // stored only under its item names from above.
        boolean isArrayOrCollection = i.isArray || i.isCollection;
        boolean needArrayComponentName = isArrayOrCollection && !i.isXmlElementWrapper;
        boolean needSyntheticArrayComponent = needArrayComponentName && (xmlElements == null);

        // An any-element member also takes the <*> key; unless it is an array or collection, that
        // key is its only registration.
        if (i.isXmlAnyElement)
        {
            fieldInfos.put(ANY_ELEMENT_NDX, i);
            
            if (!isArrayOrCollection)
                return;
        }
        
        if (!needArrayComponentName || needSyntheticArrayComponent)
        {
            // XmlValue and XmlMixed members go under <#>, which makes deserializeObjectNode read
            // the whole node into that member instead of walking child elements.
            if (!i.isXmlValue && !i.isXmlMixed)
            {
                fieldInfos.put(name, i);
            }
            else
            {
                fieldInfos.put(VALUE_FIELD_NDX, i);
            }
        }
    }
    
    // -------------------------------------------------------------------------------------------------------------------------
    protected static Object deserializeObjectNode(
        Node node, 
        Class<?> objectType, MetaInstanceAnnotation metaInstanceAnnotation,
        Map<String, String> nsDefinitions) throws SerializerException 
    {
        Object objectInstance;
        
        try
        {
            // Class.newInstance needs an accessible no-argument constructor; otherwise a
            // SerializerException naming the node is thrown.
            objectInstance = objectType.newInstance();
        }
        catch (IllegalAccessException e)
        {
            throw new SerializerException(
                String.format("Failed to create new instance of \"%s\"." ,node.getNodeName()), e);
        }
        catch (InstantiationException e)
        {
            throw new SerializerException(
                    String.format("Failed to create new instance of \"%s\"." ,node.getNodeName()), e);
        }

                    
        
        // sammeln
        
        String fullClassName = objectType.getName();
        // lookup of cached member infos
        HashMap<String, InstanceInfo> instanceInfos;
        
        // The check and the put are done under a lock on the shared cache.
        synchronized (sObjectInstances)
        {
            // extractInstanceInfos runs inside the lock, so a second thread deserializing the same
            // class waits and then reuses the stored map instead of building its own.
            instanceInfos = sObjectInstances.get(fullClassName);
            
            if (instanceInfos == null)
            {
                instanceInfos = extractInstanceInfos(objectType, nsDefinitions);
                sObjectInstances.put(fullClassName, instanceInfos);
            }
        }
        
        
        // bei XmlValue oder XmlMixed reagieren wir
        
        // Die InstanceValues werden hier fuer die Tags gesammelt                        
        HashMap<String, Object> values = new HashMap<String, Object>();
    
        
        // With a <#> member, the node as a whole becomes that member's value and child elements
        // are not matched to other members; attributes are still read below.
        InstanceInfo i = instanceInfos.get(VALUE_FIELD_NDX);
        
        if (i != null)
        {
            boolean anyElement = i.isXmlAnyElement;
            if (i.isXmlMixed)
            {
                // analog zu deserializeNode; Mixed wird nur oberflächlich unterstützt
                
                Object v = deserializeNode(node, i.genericType, anyElement, i.instanceAnnotations, nsDefinitions);
                // Mixed content gives a collection with exactly one item, read from the whole node
                // with the item type; for a node with only text children, a List<String> member
                // gets one string holding all of that text.
                Collection<Object> newCollection; 
                newCollection = createCollection(i.instanceType);
                newCollection.add(v);

                values.put(VALUE_FIELD_NDX, newCollection);
            }
            else
            {
                values.put(VALUE_FIELD_NDX, deserializeNode(node, i.instanceType, anyElement, i.instanceAnnotations, nsDefinitions));
            }
        }
        else
        {
            // sammeln
            deserializeInstances(node, nsDefinitions, instanceInfos, values);
        }
        
        
       // 2. XmlAttribute
        NamedNodeMap namedNodeMap = node.getAttributes();
        // Every attribute whose local name matches a key is read with that member's type, whether
        // or not the member is annotated XmlAttribute. An attribute value replaces a child-element
        // value stored under the same name.
        int n = namedNodeMap.getLength();

        for (int a=0; a < n; a++)
        {
            Node attribute = namedNodeMap.item(a);
            InstanceInfo instanceInfo = instanceInfos.get(attribute.getLocalName());        
            
            if (instanceInfo != null)
            {            
                Object v = deserializeNode(
                    attribute, 
                    instanceInfo.instanceType, 
                    instanceInfo.isXmlAnyElement, 
                    instanceInfo.instanceAnnotations,
                    nsDefinitions);
                
                values.put(attribute.getLocalName(), v);
            }
        }
        
        
        

        // übernehmen
        
        Object key;
        Object value;
        InstanceInfo instanceInfo;
        Method setterMethod;
        Field field;

        
        for (Entry<String, Object> entry : values.entrySet())
        {
            key = entry.getKey();
            value = entry.getValue();
            
            // A collection bound through @XmlElements is stored under the member name, not under
            // its item element names, so it is found by a search for that member name.
            instanceInfo = instanceInfos.get((String)key);
            
            if (instanceInfo == null)
            {
                for (InstanceInfo info : instanceInfos.values())
                {
                    if (info.isCollection && info.elements != null && !info.isXmlElementWrapper
                        && key.equals(info.instanceName))
                        instanceInfo = info;
                }
            }
            
            
            // A key that matches no member falls to the any-element member. Unmatched children,
            // each stored under its own name, therefore set that member in turn, and which one
            // remains depends on HashMap order. With no such member the whole object fails.
            if (instanceInfo == null)
            {
                instanceInfo = instanceInfos.get(ANY_ELEMENT_NDX);
                
                if (instanceInfo == null)
                    throw new SerializerException("missing field");
            }
            
            
            
            try
            {
                
                if (instanceInfo.setterMethod != null)
                {
                    setterMethod = instanceInfo.setterMethod;
                    // setAccessible(true) lets private setters and fields be written. A value
                    // whose type does not fit, such as a DOM node for a String member, fails with
                    // IllegalArgumentException, which is wrapped below.
                    setterMethod.setAccessible(true);
                    setterMethod.invoke(objectInstance, value);    
                }
                else
                {
                    field = instanceInfo.field;
                    field.setAccessible(true);
                    field.set(objectInstance, value);
                }
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                Log.d(LOG_TAG, "Failed to set " + instanceInfo.instanceName + " in " + objectInstance.getClass().getSimpleName());
                throw new SerializerException(e);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                Log.d(LOG_TAG, "Failed to set " + instanceInfo.instanceName + " in " + objectInstance.getClass().getSimpleName());
                throw new SerializerException(e);
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
                Log.d(LOG_TAG, "Failed to set " + instanceInfo.instanceName + " in " + objectInstance.getClass().getSimpleName());
                throw new SerializerException(e);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d(LOG_TAG, "Failed to set " + instanceInfo.instanceName + " in " + objectInstance.getClass().getSimpleName());
                throw new SerializerException(e);
            }
        }
        
        return objectInstance;
    }

    // -------------------------------------------------------------------------------------------------------------------------
    protected static HashMap<String, XmlSerializer.InstanceInfo> extractInstanceInfos(
            Class<?> objectType, 
            Map<String, String> nsDefinitions) throws SerializerException
    {
        Field[] fields;
        Method[] methods;
        Class<?> fieldType;
        Annotation[] annotations;
        HashMap<String, XmlSerializer.InstanceInfo> instanceInfos;
        int flags;
        
        // The superclass map is built first and this class's members are added to it, so a
        // subclass member with the same node name replaces the inherited entry. Each level uses
        // its own access flags, and superclass maps are not cached on their own.
        Class<?> baseClass = objectType.getSuperclass();
        
        if (baseClass != null
                && !baseClass.equals(Object.class))
        {
            instanceInfos = extractInstanceInfos(baseClass, nsDefinitions);
        }
        else
        {
            instanceInfos = null;
        }
        
        if (instanceInfos == null)
        {
            instanceInfos = new HashMap<String, XmlSerializer.InstanceInfo>();
        }
        
        flags = XmlSerializeHelper.getAccessFlags(objectType);
        
        if ((flags & MASK_ACCESS_ANY_FIELD) != 0)
        {
            fields = objectType.getDeclaredFields();
            boolean ignoreAnnotated = (flags & FLAG_ACCESS_ANNOTATED_FIELDS) != 0;
            
            
            // Find all classes with @Xml* and put it in an hashmap
            for (Field field : fields)
            {
                // Ignore static fields or not allowed fields
                // ---------------------------------------------------------------
                if (!XmlSerializeHelper.isSerializableField(field, flags)
                        || field.isEnumConstant()
                        || field.isSynthetic() ||
                        ((field.getModifiers() & Modifier.STATIC) != 0))
                {
                    continue;
                }
                    
                fieldType = field.getType();
                Type fieldGenericType = field.getGenericType();
                
                annotations = field.getAnnotations();
                String fieldName = XmlSerializeHelper.getFieldName(field, annotations, nsDefinitions);
                
                createInstanceInfo(instanceInfos, fieldName, fieldType, fieldGenericType, annotations, field, null, objectType);
            }
        }
    
        // Setters are registered after fields, so a setter whose property name equals a field's
        // node name replaces that field's entry and receives the value.
        if ((flags & MASK_ACCESS_ANY_SETTER) != 0)
        {
            // Method nodes
            // ---------------------------------------------------------------
            methods = objectType.getDeclaredMethods();
    
            for (Method method : methods)
            {
                if (!XmlSerializeHelper.isSetterMethod(method))
                    continue;
                    
                if (!XmlSerializeHelper.isSerializableMethod(method, flags))
                    continue;
                
                // The setter's first parameter gives the member type and generic type;
                // XmlSerializeHelper.isSetterMethod decides which methods qualify.
                createInstanceInfo(
                    instanceInfos,
                    XmlSerializeHelper.getPropertyName(method, method.getAnnotations(), nsDefinitions),
                    method.getParameterTypes()[0],
                    method.getGenericParameterTypes()[0],
                    method.getAnnotations(),
                    null,
                    method,
                    objectType);
            }           
            
        }
        
        return instanceInfos;
    }
    
    
    private static Node nonThrowingGetNextSibling(Node n)
    {
        // Any exception while stepping becomes null, which ends the caller's sibling loop as if
        // there were no more children.
        Node r = null;
        
        try
        {
            r = n.getNextSibling();
        }
        catch (Exception e)
        {
            // treated as end of the sibling list
        }
        
        return r;
    }

    private static void deserializeInstances(
            Node node, 
            Map<String, String> nsDefinitions, 
            HashMap<String, InstanceInfo> instanceInfos,
            HashMap<String, Object> values) throws SerializerException
    {
        Node child;
        InstanceInfo instanceInfo;
        
        // Walks the element children of node in document order, resolves each by local name in
        // instanceInfos, and stores the results in values under element or member names. Text and
        // other non-element children are skipped.
        child = node.getFirstChild();

        while (child != null)
        {
            if (child instanceof Element)
            {
                String childNodeName = child.getLocalName();

                instanceInfo = (InstanceInfo)instanceInfos.get(childNodeName);
                
                // An unknown name goes to the any-element member if one exists; otherwise the
                // child is logged and skipped without failing.
                if (instanceInfo == null)
                {
                    instanceInfo = instanceInfos.get(ANY_ELEMENT_NDX);
                    
                    if (instanceInfo == null)
                    {
                        Log.i(LOG_TAG, "Unsupported node found: " + childNodeName);
                        child = nonThrowingGetNextSibling(child);
                        
                        continue;
                    }
                }

                if (instanceInfo.isArray || instanceInfo.isCollection)
                {
                    Object arrayOrCollection;
                    Object array;
                    
                    
                    // Wrapped collection: a recursive call resolves the wrapper's children against
                    // wrappedElements, and the collected values become the array or collection
                    // stored under the wrapper's name. A wrapper combined with XmlAnyElement is
                    // rejected.
                    if (instanceInfo.isXmlElementWrapper)
                    {
                        if (instanceInfo.isXmlAnyElement)
                        {
                            Log.e(LOG_TAG, "Not supportedd: XmlElementWrapper with XmlAnyElement");                        
                            throw new SerializerException("Not supportedd: XmlElementWrapper with XmlAnyElement");
                        }
                        
                        
                        // bei XmlElementWrapper untersuchen wir wieder wie bei einem normalen Feld
                        
                        // Without @XmlElements the wrapped items have no element names to look up.
                        if (instanceInfo.wrappedElements == null)
                            throw new SerializerException("Undefined collection element type.");
                        
                        // innerValues is keyed by element name, so it holds at most one value per
                        // name, and the built items follow HashMap iteration order rather than
                        // document order.
                        HashMap<String, Object> innerValues = new HashMap<String, Object>();
                        deserializeInstances(child, nsDefinitions, instanceInfo.wrappedElements, innerValues);
                        
                        int a = 0;
                        
                        if (instanceInfo.isArray)
                            array = Array.newInstance(instanceInfo.instanceType.getComponentType(), innerValues.size());
                        else
                            array = createCollection(instanceInfo.instanceType);
                        
                        if (instanceInfo.isArray)
                        {                                
                            for (String elementKey : innerValues.keySet())
                            {
                                Array.set(array, a, innerValues.get(elementKey));
                                a++;
                            }
                        }
                        else
                        {
                            Collection<Object> collection = (Collection<Object>)array;
                            
                            for (String elementKey : innerValues.keySet())
                                collection.add(innerValues.get(elementKey));
                        }
                        
                        values.put(childNodeName, array);                            
                    }
                    else
                    {
                        // Unwrapped array: each child with this name is one item. Example: for a
                        // String[] member named tags with three <tags> children, the first child
                        // counts three matching siblings, allocates String[3] and fills index 0.
                        // The next two find that array and fill indexes 1 and 2.
                        if (instanceInfo.isArray)
                        {                            
                            int i = 0;
                            
                            Object obj = deserializeNode(
                                child, 
                                instanceInfo.instanceType.getComponentType(), 
                                instanceInfo.isXmlAnyElement, 
                                instanceInfo.instanceAnnotations,
                                nsDefinitions);
                            
                            if (obj == null)
                            {
                                Log.d(LOG_TAG, "Failed to read element of \"" + node.getLocalName() + "\"");
                            }
                            
                            array = values.get(instanceInfo.instanceName);
                         
                            if (array == null)
                            {
                                Class<?> arrayClass = instanceInfo.instanceType;                               
                                int count = 0;
                                // The count covers this child and every later sibling with the
                                // same local name, even if other elements lie between them.
                                for (Node sibling = child; sibling != null; sibling = sibling.getNextSibling())
                                {
                                    if (sibling instanceof Element && TextUtils.equals(childNodeName, sibling.getLocalName()))
                                        count++;
                                }
                                array = Array.newInstance(arrayClass.getComponentType(), count);

                                values.put(childNodeName, array);
                            }
                         
                            // put the value into the first free slot
                            for (i=0; i < Array.getLength(array); i++)
                            {
                                // A slot counts as free while it holds null, so a null item leaves
                                // its slot free for the next one.
                                Object arrayItem = Array.get(array, i);
                             
                                if (arrayItem == null)
                                {
                                    Array.set(array, i, obj);
                                    break;
                                }                   
                            }
                        }
                        else
                        {
                            // with @XmlElements the element type is looked up by the child's name
                            Class<?> arrayType = instanceInfo.genericType;
                            
                            if (instanceInfo.elements != null)
                                arrayType = instanceInfo.elements.get(child.getLocalName());
                            
                            // Without @XmlElements or a type argument there is no item class, and
                            // the whole deserialization fails.
                            if (arrayType == null)
                                throw new SerializerException("Undefined collection element type.");
                                
                            Object obj = deserializeNode(child, arrayType, instanceInfo.isXmlAnyElement, instanceInfo.instanceAnnotations, nsDefinitions);
                                
                            if (obj == null)
                            {
                                Log.d(LOG_TAG, "Failed to read element of \"" + node.getLocalName() + "\"");
                            }
                                
                            arrayOrCollection = values.get(instanceInfo.instanceName);                                    
                            Collection<Object> collection;
                                    
                            // The collection is created on the first item and stored under the
                            // member name. Null items are not added, so a child that yields null
                            // leaves no gap.
                            if (arrayOrCollection == null)
                            {
                                collection = createCollection(instanceInfo.instanceType);
                                values.put(instanceInfo.instanceName, collection);
                            }
                            else
                            {
                                collection = (Collection<Object>) arrayOrCollection;    
                            }
                                
                            if (obj != null)
                                collection.add(obj);
                        }                        
                    }
                }
                else
                {
                    // A single-valued member stores only non-null results; if the element repeats,
                    // the last occurrence replaces the earlier ones.
                    Object v = deserializeNode(
                        child, 
                        instanceInfo.instanceType, 
                        instanceInfo.isXmlAnyElement, 
                        instanceInfo.instanceAnnotations,
                        nsDefinitions);
                        
                    if (v != null)
                    {
                        values.put(childNodeName, v);
                    }
                    else
                    {
                        Log.d(LOG_TAG, "Failed to read value of \"" + node.getLocalName() + "\"");
                    }
                }
            }

            child = nonThrowingGetNextSibling(child);
        }
    }

    
    // [util]
    // -------------------------------------------------------------------------------------------------------------------------
    private static Collection<Object> createCollection(Class<?> instanceClass) throws SerializerException
    {
        // List and Collection become a Vector and Set a HashSet. Any other interface gives
        // null. A concrete class needs a no-argument constructor.
        Collection<Object> r = null;
        
        try
        {
            if (instanceClass.isInterface())
            {
                if (instanceClass.equals(List.class) || instanceClass.equals(Collection.class))
                    r = new Vector<Object>();
                if (instanceClass.equals(Set.class))
                    r = new HashSet<Object>();
            }
            else
            {
                // Class.newInstance needs a public no-argument constructor, and its failures are
                // wrapped in SerializerException.
                r = (Collection<Object>)instanceClass.newInstance();
            }
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            throw new SerializerException(e);
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
            throw new SerializerException(e);
        }        

        
        return r;
    }
    
    protected static Object deserializeArrayNode(
        Element node, 
        Class<?> objectType, 
        Map<String, String> nsDefinitions) throws SerializerException
    {
        // Reads every element child of node as one item of objectType, the component type, and
        // returns the items as a new array of that type in document order. No element children
        // give a zero-length array.
        NodeList xmlNodeList = node.getChildNodes();
        
        if (xmlNodeList == null)
            return null;
        
        ArrayList<Object> result = new ArrayList<Object>();
        
        int nElements = 0;

        if (xmlNodeList.getLength() > 0) 
        {
            for (int n=0; n < xmlNodeList.getLength(); n++)
            {
                Node xmlNode = xmlNodeList.item(n);
                
                if (xmlNode instanceof Element)
                {
                    String elementName = xmlNode.getNodeName();
                    String elementLocalName = xmlNode.getLocalName();
                                                
                    // The expected item name is the helper's name for the component type, replaced
                    // by the trimmed name() of an XmlElement annotation on the component class. It
                    // may match either the qualified or the local name.
                    String componentName = XmlSerializeHelper.getArrayComponentName(objectType, nsDefinitions);

                    XmlElement xmlElement = objectType.getAnnotation(XmlElement.class);

                    if (xmlElement != null)
                    {
                        componentName = xmlElement.name().trim();
                    }
                    
                    if (componentName.equals(elementName)
                            || componentName.equals(elementLocalName))
                    {
                            
                        try
                        {
                            // Items are read without annotations, so xsi:nil on an item takes
                            // effect only for text types, through deserializeTextValue.
                            Object obj = deserializeNode((Element)xmlNode, objectType, false, null, nsDefinitions);
                            
                            result.add(obj);
                            nElements++;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            throw new SerializerException("Failure while deserializing", e);
                        }                        
                    }
                    else
                    {
                        // An element child with any other name aborts the whole array; this
                        // exception is thrown outside the try, so it is not wrapped again.
                        throw new SerializerNodeMismatchException();
                    }
                }
            }
        }
        
        
        Object array = Array.newInstance(objectType, result.size());
        
        for (int n=0; n < nElements; n++)
        {
            Array.set(array, n, result.get(n));
        }
        
        return array;
    }    
        
    protected static Object deserializeTextValue(Node node, Class<?> objectType) throws SerializerException
    {
        // Attribute and text nodes are converted straight from their value to objectType by
        // StringSerializer.deserialize.
        if (node instanceof Attr)
        {
            return StringSerializer.deserialize(node.getNodeValue(), objectType);
        }
        else if (node instanceof Text)
        {
            return StringSerializer.deserialize(((Text)node).getNodeValue(), objectType);
        }
        else if (node instanceof Element)
        {
            NodeList childs = node.getChildNodes();
            
            int childsize = childs.getLength();
            
            // An element with no children gives null, so <name/> reads as null rather than an
            // empty string for a String member.
            if (childsize == 0)
                return null;
            
            Node child;            
            StringBuilder valueString;            
            
            Element elem = (Element)node;
            
            String nilAttr = elem.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil");
            
            // Unlike deserializeNode, this nil test does not depend on the member being nillable.
            if (nilAttr != null && nilAttr.equalsIgnoreCase("true"))
            {
                return null;
            }
            
            valueString = new StringBuilder();
            
            // Each text child is converted to objectType and its string form appended, then the
            // joined text is converted once more. Example for Integer with one child "42": 42,
            // then "42", then 42. CDATA sections pass because CDATASection extends Text; any child
            // element makes the value fail.
            for (int a=0; a < childsize; a++)
            {
                child = childs.item(a);
                
                if (child instanceof Text)
                {
                    valueString.append(StringSerializer.deserialize(child.getNodeValue(), objectType));
                }
                else
                {
                    throw new SerializerException("Failed to deserialize XML node value! Child is not a text node.");
                }
            }
            
            return StringSerializer.deserialize(valueString.toString(), objectType);
        }
        else
        {
            throw new SerializerException("Failed to deserialize XML node value!");
        }
    }

}
