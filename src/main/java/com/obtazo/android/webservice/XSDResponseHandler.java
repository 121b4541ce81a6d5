/*
 * Builds an XML Schema DOM describing the parameter and return types of each public
 * WebMethod-annotated method on one or more service objects. describeService puts the input into
 * an array, and createXsd hands every parameter and return type to describeType. describeType
 * recursively declares arrays, XmlElements collections and bean-like classes through
 * describeArray, describeCollection and describeComplexType, and adds top-level element
 * declarations for types with XmlRootElement. A HashSet of "complexType:" and "element:" keys is
 * passed through every recursive call so that each named declaration is appended to the schema
 * root at most once.
 */
package com.obtazo.android.webservice;

import android.text.TextUtils;

import com.obtazo.android.serializer.XmlSerializeHelper;
import com.obtazo.android.serializer.annotation.XmlAttribute;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.annotation.XmlValue;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceInternalErrorException;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSDResponseHandler {
	/**
	 * Namespace URIs that are declared on the schema root together with the prefixes below; the
	 * "ws" prefix qualifies every generated type reference.
	 */
	protected static final String XMLNS_XSD = "http://www.w3.org/2001/XMLSchema";
	protected static final String XMLNS_TNS = "urn:android.obtazo.com:xsd";
	protected static final String XMLNS_WSDL = "http://schemas.xmlsoap.org/wsdl/";
	protected static final String XMLNS_SOAPENC = "http://schemas.xmlsoap.org/soap/encoding/";
	
	protected static final String PREFIX_XSD = "xsd";
	protected static final String PREFIX_TNS = "ws";
	protected static final String PREFIX_WSDL = "wsdl";
	protected static final String PREFIX_SOAPENC = "SOAP-ENC";

	/**
	 * An array argument is cast to Object[] and each of its elements is described as a service in
	 * one shared schema; any other object is wrapped in a one-element array.
	 */
	public static Document describeService(String targetNamespace, 
			Object serviceObject, 
			Map<String, String> settings) throws ServiceException {
		if(serviceObject.getClass().isArray()) {
			return createXsd(targetNamespace, (Object[])serviceObject, settings);
		}		
		return createXsd(targetNamespace, new Object[]{ serviceObject }, settings);
	}
	
	/**
	 * Returns a new document whose root is xsd:schema; DOM and parser configuration failures are
	 * rethrown as ServiceInternalErrorException.
	 */
	protected static Document createXsd(String targetNamespace, 
			Object[] serviceObjects, 
			Map<String, String> settings) throws ServiceException {
		try {
			Document xmlSchema = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element xmlElement = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":schema");
			xmlSchema.appendChild(xmlElement);
			
			// The prefixes are written as explicit xmlns attributes so that a serialized schema
			// carries the bindings the generated "ws:" and "xsd:" references need.
			xmlElement.setAttribute("xmlns:"+PREFIX_XSD, XMLNS_XSD);
			xmlElement.setAttribute("xmlns:"+PREFIX_TNS, XMLNS_TNS);
			xmlElement.setAttribute("xmlns:"+PREFIX_WSDL, XMLNS_WSDL);
			xmlElement.setAttribute("xmlns:"+PREFIX_SOAPENC, XMLNS_SOAPENC);
			xmlElement.setAttribute("targetNamespace", XMLNS_TNS); 
			xmlElement.setAttribute("elementFormDefault", "qualified"); 
			
			// Shared by all service objects, so a type used by two services is declared once; keys
			// look like "complexType:" plus the type name, or "element:" plus the element name.
			HashSet<String> exclusiveTypes = new HashSet<String>();
			
			for(Object serviceObj : serviceObjects) {
				ServiceRPCHelper.getRPCServiceName(serviceObj.getClass());
				// getMethods also returns inherited public methods; only those carrying WebMethod
				// are described.
				for(Method method : serviceObj.getClass().getMethods()) {
					if( method.isAnnotationPresent(WebMethod.class)) {
						// Describe parameters
						{
					    	// getParameterAnnotations returns one array per parameter in
					    	// declaration order, so index i pairs each parameter type with its own
					    	// annotations.
					    	Annotation[][] paramAnnotations = method.getParameterAnnotations();
					    	Class<?>[] parameterTypes = method.getParameterTypes();

					    	for (int i=0, count=parameterTypes.length; i<count; i++) {
					    		Class<?> parameterType = parameterTypes[i];
					    		Annotation[] parameterAnns = paramAnnotations[i];
					    		describeType(xmlSchema, xmlElement, exclusiveTypes, parameterType, parameterAnns, settings);
					    	}
						}
						
						// Describe return type
				    	{
				    		Class<?> returnType = method.getReturnType();
				    		// Method-level annotations act as the return type's annotations, so an
				    		// XmlRootElement or XmlElements on the method decides how the returned
				    		// type is named and declared.
				    		Annotation[] returnTypeAnns = method.getAnnotations();
				    		describeType(xmlSchema, xmlElement, exclusiveTypes, returnType, returnTypeAnns, settings);
				    	}
					}
				}
			}
			
			return xmlSchema;
		}
		catch(DOMException domEx) {
			throw new ServiceInternalErrorException("DOM error while creating XML document", domEx);
		}
		catch(ParserConfigurationException configEx) {
			throw new ServiceInternalErrorException("Configuration error while creating XML document", configEx);
		}
	}
	
	/**
	 * Maps Java types to built-in XSD names and returns null for all others, which is what
	 * isComplexType tests; for example int and Integer both give "xsd:int". Because char[] and
	 * byte[] match here, they are never declared as ArrayOf types.
	 */
	private static String getSimpleTypeName(Class<?> type) throws ServiceException {
		if(type.equals(String.class) || 
				type.equals(StringBuffer.class) || 
				type.equals(CharSequence.class) || 
				type.equals(char[].class)) {
			return "xsd:string";
		}
		else if(type.equals(Boolean.class) || 
				type.equals(boolean.class)) {
			return "xsd:boolean";
		}
		else if(type.equals(Integer.class) || 
				type.equals(int.class)) {
			return "xsd:int";
		}
		else if(type.equals(Long.class) || 
				type.equals(long.class)) {
			return "xsd:long";
		}
		else if(type.equals(Float.class) || 
				type.equals(float.class)) {
			return "xsd:float";
		}
		else if(type.equals(Double.class) || 
				type.equals(double.class)) {
			return "xsd:double";
		}
		else if(type.equals(byte[].class) || 
				type.equals(InputStream.class)) {
			return "xsd:base64Binary";
		}
		
		return null;
	}
	
	/**
	 * Builds the unprefixed schema type name. Arrays recurse on the component type without
	 * annotations, so int[][] gives "ArrayOfArrayOf" plus the name for int. With XmlElements, the
	 * names of the listed types are joined after "CollectionOf" in annotation order. If several
	 * XmlElements are present, the last one wins.
	 */
	private static String getComplexTypeName(Class<?> objectType, Annotation[] annotations) {
		XmlElements elements = null;
		if(annotations != null) {
			for(Annotation annotation : annotations) {
				if(annotation instanceof XmlElements) {
					elements = (XmlElements)annotation;
				}
			}
		}
		
		if(!TextUtils.isEmpty(null)) {
			return null;
		}
		else if( objectType.isArray() ) {
			return "ArrayOf" + getComplexTypeName(objectType.getComponentType(), null);
		}
		else if( elements != null) {
			String typeName = "CollectionOf";
			for(XmlElement elem : elements.value()) {
				typeName += getComplexTypeName(elem.type(), new Annotation[] { elem });
			}
			return typeName;
		}
		
		return XmlSerializeHelper.getClassName(objectType);
	}
	
	/**
	 * A built-in XSD name is used when one exists; otherwise the complex name is qualified with
	 * "ws:", so a String field gives "xsd:string" and a bean gives "ws:" plus its class name.
	 */
	private static String getSchemaTypeName(Class<?> objectType, Annotation[] annotations) throws ServiceException {
		String simpleName = getSimpleTypeName(objectType);
		return ((simpleName != null) && (simpleName.length() > 0)) ? simpleName : PREFIX_TNS+":"+getComplexTypeName(objectType, annotations);
	}
	
	/**
	 * Gives "ws:" plus the root element name when XmlSerializeHelper reports one; otherwise it
	 * gives the built-in XSD name, which is null for a complex type without a root element.
	 */
	public static String getSchemaElementName(Class<?> objectType, Annotation[] annotations) throws ServiceException {
		String schemaType = null;
		
		if(!TextUtils.isEmpty(null))
			return getSimpleTypeName(objectType);
		
		String xmlElementClass = XmlSerializeHelper.getXmlRootElementName(objectType, annotations); 
		if(xmlElementClass != null)
			schemaType = PREFIX_TNS+":"+xmlElementClass;
		
		return TextUtils.isEmpty(schemaType) ? getSimpleTypeName(objectType) : schemaType;
	}
	
	/**
	 * A type counts as complex exactly when it has no built-in XSD mapping, so String[] is complex
	 * but byte[] is not.
	 */
	protected static boolean isComplexType(Class<?> objectType) throws ServiceException {
		return getSimpleTypeName(objectType) == null;
	}
	
	/**
	 * Adds to the schema root whatever declarations objectType needs, recursing into component,
	 * collection and member types before appending the enclosing declaration.
	 */
	private static void describeType(Document xmlSchema, 
			Element xmlElement,
			HashSet<String> exclusiveTypes,
			Class<?> objectType, 
			Annotation[] annotations,
			Map<String, String> settings) throws ServiceException {
		XmlRootElement rootElement = null;
		XmlElements collection = null;
		XmlValue value = null;
		XmlElement element = null;
		// When the caller's array holds several annotations of one kind, the last one is kept.
		if(annotations != null) {
			for(Annotation annotation : annotations) {
				if(annotation instanceof XmlRootElement) {
					rootElement = (XmlRootElement)annotation;
				}
				else if(annotation instanceof XmlElements) {
					collection = (XmlElements)annotation;
				}
				else if(annotation instanceof XmlValue) {
					value = (XmlValue)annotation;
				}
				else if(annotation instanceof XmlElement) {
					element = (XmlElement)annotation;
				}
			}
		}
		
		// Check if the class itself has an annotation specifying how it should be described
		for(Annotation annotation : objectType.getAnnotations()) {
			if(annotation instanceof XmlRootElement && rootElement == null) {
				rootElement = (XmlRootElement)annotation;
			}
			else if(annotation instanceof XmlElements && collection == null) {
				collection = (XmlElements)annotation;
			}
			else if(annotation instanceof XmlValue && value == null) {
				value = (XmlValue)annotation;
			}
			else if(annotation instanceof XmlElement && element == null) {
				element = (XmlElement)annotation;
			}
		}
		
		boolean isComplexType = isComplexType(objectType);
		// The name is taken from the caller's annotations only, so a class-level XmlElements
		// selects the collection branch but the type keeps its class name.
		String typeName = getComplexTypeName(objectType, annotations);
		if( isComplexType && !exclusiveTypes.contains("complexType:"+typeName)) {
			// Complex type declaration
			exclusiveTypes.add("complexType:"+typeName);
			
			if( objectType.isArray() ) {
				// Array
				Class<?> componentType = objectType.getComponentType();
				// Array classes carry no annotations, so the component type is described with an
				// empty annotation array before the ArrayOf wrapper is appended.
				describeType(xmlSchema, xmlElement, exclusiveTypes, componentType, objectType.getAnnotations(), settings);
				describeArray(xmlSchema, xmlElement, typeName, componentType, settings);
			}
			else if( collection != null) {
				// Collection
				XmlElement[] array = collection.value();
				for (XmlElement loopElement : array) {
					// Each alternative is described with its own XmlElement as its only
					// annotation, which matches how getComplexTypeName names it.
					describeType(xmlSchema, xmlElement, exclusiveTypes, loopElement.type(), new Annotation[] { loopElement }, settings);
				}
				describeCollection(xmlSchema, xmlElement, typeName, array, settings);
			}
			else {
				// Complex type
				if (isComplexType(objectType) && (value == null)) {
					describeComplexType(xmlSchema, xmlElement, exclusiveTypes, typeName, objectType, annotations, settings);
				}
			}
		}
		
		// Root element declarations are deduplicated by element name, separately from type keys,
		// so they are still emitted when the type was declared earlier.
		if (rootElement != null) {
			String name = XmlSerializeHelper.getXmlRootElementName(objectType, annotations);
			
			if (!exclusiveTypes.contains("element:" + name)) {
				exclusiveTypes.add("element:" + name);
				
				// A complex type is referenced by name. A built-in type gets an anonymous
				// complexType whose simpleContent extends the XSD base; for example, a String with
				// root name "msg" becomes element msg extending xsd:string.
				if(isComplexType) {
					Element elementDeclaration = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":element");
					elementDeclaration.setAttributeNS(null, "name", name);
					elementDeclaration.setAttributeNS(null, "type", PREFIX_TNS+":"+typeName);
					xmlElement.appendChild(elementDeclaration);
				}
				else {
					Element elementDeclaration = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":element");
					elementDeclaration.setAttributeNS(null, "name", name);
					
					Element rootType = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":complexType");
					{
						Element complexContent = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":simpleContent");
						{
							Element extType = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":extension");
							extType.setAttributeNS(null, "base", getSimpleTypeName(objectType));
							complexContent.appendChild(extType);
						}
						rootType.appendChild(complexContent);
					}
					elementDeclaration.appendChild(rootType);
					xmlElement.appendChild(elementDeclaration);
				}
			}
		}
	}
	
	/**
	 * Sorts the public serializable fields and getters into attribute, element and value
	 * declarations, then assembles them into one named complexType. Nested member types are
	 * described while the members are gathered, so their declarations are appended before this
	 * one.
	 */
	private static void describeComplexType(Document xmlSchema, 
			Element xmlElement,
			HashSet<String> exclusiveTypes,
			String typeName, 
			Class<?> objectType, 
			Annotation[] annotations,
			Map<String, String> settings) throws ServiceException {
		
		List<Node> attributes = new ArrayList<Node>();
		List<Node> elements = new ArrayList<Node>();
		List<Node> values = new ArrayList<Node>();
		
		// Describe fields
		for(Field field : objectType.getFields()) {
			if( XmlSerializeHelper.isSerializableField(field)) {
				Annotation[] fieldAnns = field.getAnnotations();
				describeXmlElement(xmlSchema, 
						xmlElement, 
						exclusiveTypes, 
						attributes, 
						elements, 
						values, 
						XmlSerializeHelper.getFieldName(field, fieldAnns, settings), 
						field.getType(), 
						fieldAnns, 
						settings);
			}
		}
		
		// Describe public properties
		for(Method method : objectType.getMethods()) {
			if (XmlSerializeHelper.isSerializableMethod(method)) {
				if(XmlSerializeHelper.isGetterMethod(method)) {
					Class<?> propertyType = method.getReturnType();
					Annotation[] fieldAnns = method.getAnnotations();
					describeXmlElement(xmlSchema, 
							xmlElement, 
							exclusiveTypes, 
							attributes, 
							elements, 
							values,
							XmlSerializeHelper.getPropertyName(method, fieldAnns, settings),
							propertyType,
							fieldAnns, 
							settings);
				}
			}
		}
		
		Element complexType = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":complexType");
		complexType.setAttributeNS(null, "name", typeName);
		{
			// A value-based type must have exactly one XmlValue member and no elements. Attributes
			// are allowed, and they go inside the extension element.
			if(values.size() > 0) {
				if(values.size() > 1) {
					// Too many values!
					throw new ServiceInternalErrorException("XML element cannot contain multiple value nodes!");
				}
				if(elements.size() > 0) {
					throw new ServiceInternalErrorException("XML element cannot contain both value and element nodes in " + typeName + "!");
				}
				
				Node elementNode = values.get(0);
				// The first child is the xsd:extension built in describeXmlElement; XSD requires
				// attributes of a simple- or complex-content type to sit inside that extension.
				Node simpleContent = elementNode.getFirstChild();
				complexType.appendChild(elementNode);
				
				// Add attributes
				for(Node attribute : attributes) {
					simpleContent.appendChild(attribute);
				}
			}
			else {
				// Create an 'all' group from elements. 
				// If an element declaration is the same, the type should match as well
				if(elements.size() > 0) {
					// An xsd:all group is built, whatever the variable name suggests. A public
					// field and a getter that map to the same name and type collapse into one
					// entry; the same name with different types throws.
					Element sequence = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":all");
					
					HashMap<String, String> names = new HashMap<String, String>();
					for(Node element : elements) {
						if (element instanceof Element) {
							Element e = (Element)element;
							String name = e.getAttributeNS(null, "name");
							String type = e.getAttributeNS(null, "type");
							if(name != null && type != null) {
								String prevType = names.get(name);
								if(prevType != null) {
									// Element with the same name already added to the group. Let's check its type.
									if(!prevType.equals(type)) {
										throw new ServiceInternalErrorException("The same element name with the different types; name: " + name + " types: " + prevType + ", " + type);
									}
									// The same name with the same type - leaving
									continue;
								}
								names.put(name, type);
							}
						}
						sequence.appendChild(element);
					}
					
					// Append if there's anything
					if(sequence.getChildNodes().getLength() > 0) {
						complexType.appendChild(sequence);
					}
				}
				
				// Add attributes
				for(Node attribute : attributes) {
					complexType.appendChild(attribute);
				}
			}
		}
		xmlElement.appendChild(complexType);
	}
	
	/**
	 * Turns one member into an attribute, value or element declaration and adds it to the matching
	 * list. XmlAttribute takes precedence over XmlValue, which takes precedence over a plain
	 * element.
	 */
	private static void describeXmlElement(Document xmlSchema, 
			Element xmlElement,
			HashSet<String> exclusiveTypes,
			List<Node> attributes, 
			List<Node> elements,
			List<Node> values,
			String fieldName, 
			Class<?> fieldType,
			Annotation[] annotations, 
			Map<String, String> settings) throws ServiceException {
		XmlElement xmlElemAnn = null;
		XmlAttribute xmlAttrAnn = null;
		XmlValue xmlValueAnn = null;
		for(Annotation annotation : annotations) {
			if(annotation instanceof XmlElement) {
				xmlElemAnn = (XmlElement)annotation;
			}
			else if(annotation instanceof XmlAttribute) {
				xmlAttrAnn = (XmlAttribute)annotation;
			}
			else if(annotation instanceof XmlValue) {
				xmlValueAnn = (XmlValue)annotation;
			}
		}
		// The member's own annotations go into the type name, so an XmlElements on a field yields
		// a "ws:CollectionOf..." reference that matches the collection type describeType declares.
		String fieldTypeName = getSchemaTypeName(fieldType, annotations);
		boolean isFieldTypeComplex = isComplexType(fieldType);
		
		if(xmlAttrAnn != null) {
			// XML attribute
			Element element = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":attribute");
			element.setAttributeNS(null, "name", fieldName);
			element.setAttributeNS(null, "type", fieldTypeName);
			if(!xmlAttrAnn.required()) {
				element.setAttributeNS(null, "use", "optional");
			}
			attributes.add(element);
		}
		else if(xmlValueAnn != null) {
			// XML value
			Element node;
			// Content that extends a complex base must use complexContent, while a built-in base
			// must use simpleContent.
			if (isFieldTypeComplex) {
				node = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":complexContent");
			}
			else {
				node = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":simpleContent");				
			}
			Element extensionType = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":extension");
			extensionType.setAttributeNS(null, "base", fieldTypeName);
			node.appendChild(extensionType);
			values.add(node);
		}
		else {
			// XML element
			boolean required = xmlElemAnn != null ? xmlElemAnn.required() : false;
			boolean nillable = xmlElemAnn != null ? xmlElemAnn.nillable() : false;
			
			Element element = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":element");
			element.setAttributeNS(null, "name", fieldName);
			element.setAttributeNS(null, "type", fieldTypeName);
			if(nillable) {
				element.setAttributeNS(null, "nillable", "true");
			}
			if(!required) {
				element.setAttributeNS(null, "minOccurs", "0");
			}
			elements.add(element);
		}
		
		// Describe the type - possibly an array or another type might need to be described
		describeType(xmlSchema, xmlElement, exclusiveTypes, fieldType, annotations, settings);
	}
	
	/**
	 * Declares a named complexType holding a sequence of one repeatable element. For int[] that
	 * element has type xsd:int with minOccurs 0 and maxOccurs unbounded, and its name comes from
	 * getArrayComponentName.
	 */
	private static void describeArray(Document xmlSchema, 
			Element xmlElement,
			String typeName,
			Class<?> componentType,
			Map<String, String> settings) throws ServiceException {
		String name = XmlSerializeHelper.getArrayComponentName(componentType, settings);
		String typeValue = getSchemaTypeName(componentType, componentType.getAnnotations());
		
		Element complexType = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":complexType");
		complexType.setAttributeNS(null, "name", typeName);
		{
			Element sequence = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":sequence");
			{
				Element element = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":element");
				element.setAttributeNS(null, "name", name);
				element.setAttributeNS(null, "type", typeValue);
				element.setAttributeNS(null, "minOccurs", "0");
				element.setAttributeNS(null, "maxOccurs", "unbounded");
				sequence.appendChild(element);
			}
			complexType.appendChild(sequence);
		}
		xmlElement.appendChild(complexType);
	}
	
	/**
	 * With several alternatives, an unbounded, optional xsd:choice holds one element per
	 * alternative; with a single alternative, that element goes directly in the sequence with the
	 * same 0..unbounded bounds. With no alternatives, the sequence stays empty.
	 */
	private static void describeCollection(Document xmlSchema, 
			Element xmlElement,
			String typeName,
			XmlElement[] xmlElements,
			Map<String, String> settings) throws ServiceException {
		Element complexType = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":complexType");
		complexType.setAttributeNS(null, "name", typeName);
		{
			Element sequence = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":sequence");
			
			Element choice = null;
			if(xmlElements.length > 1) {
				choice = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":choice");
				choice.setAttributeNS(null, "minOccurs", "0");
				choice.setAttributeNS(null, "maxOccurs", "unbounded");
				sequence.appendChild(choice);
			}

			for (XmlElement loopElement : xmlElements) {
				Class<?> componentType = loopElement.type();
				String name = XmlSerializeHelper.getIterableComponentName(componentType, loopElement, settings);
				// The XmlElement is passed as the only annotation, matching the call in
				// describeType, so the referenced type name equals the declared one.
				String typeValue = getSchemaTypeName(componentType, new Annotation[] { loopElement });
				
				Element element = xmlSchema.createElementNS(XMLNS_XSD, PREFIX_XSD+":element");
				element.setAttributeNS(null, "name", name);
				element.setAttributeNS(null, "type", typeValue);
				if(choice != null) {
					// Every element under the 'choice' tag will have "unbounded" maximum occurances
					choice.appendChild(element);
				}
				else {
					// Only one tag will be present - same a 'choice' with one element.
					element.setAttributeNS(null, "minOccurs", "0");
					element.setAttributeNS(null, "maxOccurs", "unbounded");
					sequence.appendChild(element);
				}
			}
			complexType.appendChild(sequence);
		}
		xmlElement.appendChild(complexType);
	}
}
