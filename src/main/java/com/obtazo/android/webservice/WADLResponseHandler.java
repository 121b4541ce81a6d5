/*
 * Builds a WADL DOM document by reflection over service classes. The public describeService turns
 * its argument into an array. createWadl builds the application root with namespace attributes, a
 * grammars section and a resources element. The per-class describeService then adds one resource
 * per service, with one nested resource per @WebMethod method built by describeServiceMethod,
 * which emits request parameters through describeServiceMethodParam and then a response
 * representation. Path parameters are appended to the enclosing resource path in parameter order,
 * and DOM or parser configuration failures are reported as ServiceInternalErrorException.
 */
package com.obtazo.android.webservice;

import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebParam.Mode;
import com.obtazo.android.webservice.annotation.WebParam.Type;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceInternalErrorException;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates WADL file from provided services.
 */
public class WADLResponseHandler {
	/**
	 * WADL namespace, used both as the default xmlns and as the first half of the schemaLocation
	 * pair.
	 */
	protected static final String XMLNS = "http://research.sun.com/wadl/2006/10";
	protected static final String XMLNS_HTML = "http://www.w3.org/1999/xhtml";
	protected static final String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	protected static final String XMLNS_XSD = "http://www.w3.org/2001/XMLSchema";
	protected static final String XMLNS_WS = ServiceManager.XML_DEFAULT_NAMESPACE;

	protected static final String PREFIX_WS = "ws";
	protected static final String PREFIX_HTML = "html";
	protected static final String PREFIX_XSD = "xsd";
	protected static final String PREFIX_XSI = "xsi";

	/**
	 * Namespace and location pair for xsi:schemaLocation, pointing at a relative wadl.xsd.
	 */
	protected static final String XSI_SCHEMALOCATION = XMLNS + " wadl.xsd";


	public static Document describeService(String baseUrl, Object service) throws ServiceException {
		// An array argument is treated as several services and any other object as one; the cast
		// needs an array of reference types, because a primitive array cannot be cast to Object[].
		if(service.getClass().isArray()) {
			return createWadl(baseUrl, (Object[]) service);
		}
		return createWadl(baseUrl, new Object[] { service });
	}

	/**
	 * Returns WADL file for the registered services.
	 * @return WADL file for the services.
	 */
	protected static Document createWadl(String baseUrl, Object[] services) throws ServiceException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// A fresh empty document is built on every call; nothing is parsed.
			final Document document = db.newDocument();

			// <application>
			final Element application = document.createElementNS(null, "application");
			// The elements are created with a null namespace URI, and the xmlns values below are
			// set as ordinary attributes on the root.
			document.appendChild(application);
			// namespaces
			application.setAttribute("xmlns:" + PREFIX_XSI, XMLNS_XSI);
			application.setAttribute("xmlns:" + PREFIX_XSD, XMLNS_XSD);
			application.setAttribute("xmlns:" + PREFIX_WS, XMLNS_WS);
			application.setAttribute("xmlns:" + PREFIX_HTML, XMLNS_HTML);
			application.setAttribute("xmlns", XMLNS);
			// Uses the xsi prefix declared just above.
			application.setAttribute(PREFIX_XSI + ":schemaLocation", XSI_SCHEMALOCATION);

			// <grammars>
			final Element grammars = document.createElementNS(null, "grammars");
			// Adds one include per service, and every include points at the same schema, so two
			// services give two identical include elements.
			for(Object serviceObj : services) {
				// Create include for each service.
				ServiceRPCHelper.getRPCServiceName(serviceObj.getClass());
				final Element includeElem = document.createElementNS(null, "include");
				includeElem.setAttributeNS(null, "href", baseUrl + "/types.xsd");
				grammars.appendChild(includeElem);
			}
			application.appendChild(grammars);

			// <resources>
			final Element resources = document.createElementNS(null, "resources");
			// Resource paths added below are relative to this base.
			resources.setAttributeNS(null, "base", baseUrl);
			application.appendChild(resources);

			for(Object service : services) {
				// Passes the class, not the instance, so only declared annotations and methods are
				// described and no instance state is read.
				describeService(document, resources, baseUrl, service.getClass());
			}

			return document;
		}
		catch(DOMException e) {
			// The original exception is kept as the cause.
			throw new ServiceInternalErrorException("DOM error while creating XML document", e);
		}
		catch(ParserConfigurationException e) {
			throw new ServiceInternalErrorException("Configuration error while creating XML document", e);
		}
	}


	/**
	 * Describes specific service.
	 */
	protected static void describeService(Document document, Element resources, String baseUrl, Class<?> registeredService) throws ServiceException {
		// Uses the @WebService name, or the simple class name when that name is empty.
		final String serviceName = ServiceRPCHelper.getRPCServiceName(registeredService);
		final Element resourceElem = document.createElementNS(null, "resource");
		resourceElem.setAttributeNS(null, "path", serviceName);
		resources.appendChild(resourceElem);

		// getMethods returns public methods including inherited ones, so the service.wadl method
		// inherited from RPCService is described for every subclass.
		for(Method serviceMethod : registeredService.getMethods()) {
			// Process only methods with annotated annotation.
			if(!serviceMethod.isAnnotationPresent(WebMethod.class))
				continue;	

			// Each method resource nests under the service resource, giving relative paths such as
			// Service/method.
			describeServiceMethod(document, resourceElem, serviceName, serviceName, serviceMethod);
		}

	}

	/**
	 * Describes a ServiceMethod.
	 */
	private static void describeServiceMethod(Document document, Element resources, String serviceName,
			String resourceDir, Method serviceMethod) throws ServiceException {
		// Resolve method annotation.
		final WebMethod webMethod = serviceMethod.getAnnotation(WebMethod.class);

		// Uses the @WebMethod name, or the Java method name when that name is empty.
		final String serviceMethodName = ServiceRPCHelper.getRPCMethodName(serviceMethod);

		final Element resourceElem = document.createElementNS(null, "resource");
		// This path may be extended later with /{name} segments by PATH parameters.
		resourceElem.setAttributeNS(null, "path", serviceMethodName);
		resources.appendChild(resourceElem);

		String httpReqType;
		// The default branch covers GET and any other method value.
		switch(webMethod.method()) {
		case POST:
			httpReqType = "POST";
			break;
		case HEAD:
			httpReqType = "HEAD";
			break;
		case DELETE:
			httpReqType = "DELETE";
			break;
		case PUT:
			httpReqType = "PUT";
			break;
		default:
			httpReqType = "GET";
			break;
		}

		final Element methodElem = document.createElementNS(null, "method");
		methodElem.setAttributeNS(null, "name", httpReqType);
		// The id repeats the method name.
		methodElem.setAttributeNS(null, "id", serviceMethodName);
		resourceElem.appendChild(methodElem);


		// Parameters.
		Annotation annotations[][] = serviceMethod.getParameterAnnotations();
		// annotations[i] holds the annotations of params[i]; the two arrays are matched by index.
		Class<?> params[] = serviceMethod.getParameterTypes();

		// Methods without parameters get no request element.
		if(params != null && params.length > 0) {
			// Request subtag.
			final Element requestElem = document.createElementNS(null, "request");
			methodElem.appendChild(requestElem);

			for(int i = 0; i < params.length; i++) {
				Class<?> param = params[i];
				describeServiceMethodParam(document, requestElem, param, annotations[i]);
			}
		}


		// Response representation.
		if(!void.class.equals(serviceMethod.getReturnType())) {
			// Response subtag.
			final Element responseElem = document.createElementNS(null, "response");
			// A response element is added only for non-void methods.
			methodElem.appendChild(responseElem);

			final Class<?> returnType = serviceMethod.getReturnType();
			XmlRootElement xmlRootElemAnnotation = returnType.getAnnotation(XmlRootElement.class);
			if(xmlRootElemAnnotation == null) {
				// The annotation on the return type takes precedence over one placed on the
				// method.
				xmlRootElemAnnotation = serviceMethod.getAnnotation(XmlRootElement.class);
			}

			final Element representationElem = document.createElementNS(null, "representation");
			// Uses the same rules as the RPC handler: text/xml for annotated XML types,
			// octet-stream for streams and byte or char arrays, otherwise text/plain.
			representationElem.setAttributeNS(null, "mediaType", ServiceRPCHelper.getRPCMethodResponseContentType(serviceMethod));
			responseElem.appendChild(representationElem);

			if(xmlRootElemAnnotation != null) {
				// The element attribute is added only for XML-annotated results and names the
				// schema element for the type.
				representationElem.setAttributeNS(null, "element", XSDResponseHandler.getSchemaElementName(returnType, serviceMethod.getAnnotations()));
			}
		}
	}

	/**
	 * Describes parameter in service method.
	 */
	private static void describeServiceMethodParam(Document document, Element requestElem, Class<?> type, Annotation annotations[]) throws ServiceException {
		// webParam must be set by the loop below, because it is read later without a null check;
		// every parameter of a described method therefore needs @WebParam.
		XmlRootElement typeRootAnnotation = null;
		WebParam webParam = null;

		// Resolve annotation for the parameters.
		for(Annotation annot : annotations) {
			if(annot instanceof WebParam) {
				webParam = (WebParam) annot;
			}
			else if(annot instanceof XmlRootElement) {
				typeRootAnnotation = (XmlRootElement) annot;
			}
		}

		if(typeRootAnnotation == null) {
			// An @XmlRootElement on the parameter itself takes precedence over one on its type.
			typeRootAnnotation = type.getAnnotation(XmlRootElement.class);
		}

		// Some of the values used for additional check.
		final String name = webParam.name();
		// The schema type name is computed once and used by the FORM, QUERY, HEADER and PATH
		// branches.
		final String typeName = XSDResponseHandler.getSchemaElementName(type, annotations);

		// Outgoing header parameters are not part of the request, so they are left out.
		if(webParam.mode() == Mode.OUT && webParam.type() == Type.HEADER) {
			ServiceManager.log.info("Describing ServiceMethod parameter with: WebParam.Mode.OUT + WebParam.Type.HEADER - skipping parameter.");
			return;
		}
		// <representation mediaType="">
		if(webParam.type() == Type.BODY) {
			// Create param node and add it to the ServiceMethod XML.
			final Element representationElem = document.createElementNS(null, "representation");
			// Each BODY parameter gets its own representation directly under the request.
			requestElem.appendChild(representationElem);
			// If a XML annotation specified, then it is xml content.
			if(typeRootAnnotation != null) {
				// Annotated parameter types are described as XML, with the schema element name.
				representationElem.setAttributeNS(null, "mediaType", "application/xml");
				representationElem.setAttributeNS(null, "element", typeName);
			}
			// If provided parameter is octet-stream, then it is binary data.
			else if(InputStream.class.equals(type) || byte[].class.equals(type) || char[].class.equals(type)) {
				// Matches the binary types used for responses.
				representationElem.setAttributeNS(null, "mediaType", "application/octet-stream");
			}
			// Otherwise it will be text content.
			else {
				representationElem.setAttributeNS(null, "mediaType", "text/plain");
			}
		}
		// <param style="" [name=""]>
		else if(webParam.type() == Type.FORM) {
			// Find required param element.
			Element representationElem = null;

			// Locate existing parameter element for multi-form.
			NodeList elementList = requestElem.getElementsByTagNameNS(null, "representation");
			// FORM parameters share the first representation found under the request, which may
			// also be one created by an earlier BODY parameter; for example, two FORM parameters a
			// and b give one multipart/form-data representation holding two params.
			if(elementList != null && elementList.getLength() > 0) {
				representationElem = (Element) elementList.item(0);
			}
			// Otherwise create required container.
			else {
				representationElem = document.createElementNS(null, "representation");
				representationElem.setAttributeNS(null, "mediaType", "multipart/form-data");
				requestElem.appendChild(representationElem);
			}

			// Create param node and add it to the ServiceMethod XML.
			final Element paramElem = document.createElementNS(null, "param");
			// The name attribute is left out when the name is empty.
			if(name != null && name.length() > 0) {
				paramElem.setAttributeNS(null, "name", name);
			}
			// Style plain marks a parameter that is carried inside the form representation.
			paramElem.setAttributeNS(null, "type", typeName);
			paramElem.setAttributeNS(null, "style", "plain");
			// required="true" is written only for parameters that are not optional.
			if(!webParam.optional()) {
				paramElem.setAttributeNS(null, "required", "true");
			}
			// A default is written only when it is non-empty.
			if(webParam.defaultValue().length() > 0) {
				paramElem.setAttributeNS(null, "default", webParam.defaultValue());
			}
			representationElem.appendChild(paramElem);
		}
		// <param style="" [name=""]>
		else if(webParam.type() == Type.QUERY || webParam.type() == Type.HEADER) {
			// Create param node and add it to the ServiceMethod XML.
			final String style = webParam.type() == Type.HEADER ? "header" : "query";
			// QUERY and HEADER parameters sit directly under the request and differ only in style.
			final Element paramElem = document.createElementNS(null, "param");
			if(name != null && name.length() > 0) {
				paramElem.setAttributeNS(null, "name", name);
			}
			paramElem.setAttributeNS(null, "type", typeName);
			paramElem.setAttributeNS(null, "style", style);
			if(!webParam.optional()) {
				paramElem.setAttributeNS(null, "required", "true");
			}
			if(webParam.defaultValue().length() > 0) {
				paramElem.setAttributeNS(null, "default", webParam.defaultValue());
			}
			// Appended in parameter order, so the WADL order matches the Java signature.
			requestElem.appendChild(paramElem);
		}
		// <param style="template" [name="">
		else if(webParam.type() == Type.PATH) {
			final Element paramElem = document.createElementNS(null, "param");
			// Unlike the other branches, the name is written even when it is empty.
			paramElem.setAttributeNS(null, "name", name);
			paramElem.setAttributeNS(null, "type", typeName);
			paramElem.setAttributeNS(null, "style", "template");
			requestElem.appendChild(paramElem);

			// Walks up from the request through the method element to the nearest resource
			// element, which is the method resource.
			Node parentNode = requestElem.getParentNode();
			while(parentNode != null && (!(parentNode instanceof Element) || !"resource".equals(((Element)parentNode).getTagName()))) {
				parentNode = parentNode.getParentNode();
			}
			if(parentNode == null) {
				// Only reached when the request is not attached below any resource element.
				throw new ServiceException("<resource> is not found for the " + name);
			}
			final Element resourceElem = (Element) parentNode;
			final String path = resourceElem.getAttributeNS(null, "path");
			// For example, the path getItem with parameter id becomes getItem/{id}, and a second
			// path parameter v makes it getItem/{id}/{v}.
			resourceElem.setAttributeNS(null, "path", (path != null ? path : "") + "/{" + name + "}");
		}
	}
}
