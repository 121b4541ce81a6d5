package com.obtazo.android.webservice;

import com.obtazo.android.serializer.XmlSerializeHelper;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebService;

import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Static helpers that derive RPC names and content types from annotations and reflection.
 */
public class ServiceRPCHelper {
	/**
	 * Returns a name for the specified RPC service.
	 *
	 * @param serviceClass Service class.
	 * @return String value representing the supplied service name.
	 */
	public static String getRPCServiceName(Class<?> serviceClass) {
		// A non-empty @WebService name wins. An unannotated class FooService, or one with an empty
		// name, gives "FooService".
		WebService webService = serviceClass.getAnnotation(WebService.class);
		
		// Value of name annotation takes precedence over other values.
		String name = webService != null ? webService.name() : null;
		
		// If name is not provided, then use service class name.
		if(name == null || name.length() == 0 && serviceClass != null) {
			name = serviceClass.getSimpleName();
		}
		return name;
	}
	
	/**
	 * Returns name for the specified RPC method. 
	 *
	 * @param serviceMethod RPC method.
	 * @return String value representing the supplied ServiceMethod name.
	 */
	public static String getRPCMethodName(Method serviceMethod) {
		// Precondition: the method carries @WebMethod. WADL generation calls this only for such
		// methods.
		WebMethod webMethod = serviceMethod.getAnnotation(WebMethod.class);
		
		// Value of name annotation takes precedence over other values.
		String name = webMethod.name();
		
		// If name is not provided, then use ServiceMethod class name.
		if(name.length() == 0) {
			name = serviceMethod.getName();
		}
		return name;
	}
	
	/**
	 * Returns RPC method response content type.
	 */
	public static String getRPCMethodResponseContentType(Method serviceMethod) {
		// The checks run in order, so an @XmlRootElement on the method or on its return type wins.
		// A byte[]-returning method annotated that way is reported as text/xml.
		Class<?> returnType = serviceMethod.getReturnType();
		// If it has XML serialization annotation then it is XML.
		if(serviceMethod.isAnnotationPresent(XmlRootElement.class)
				|| returnType.isAnnotationPresent(XmlRootElement.class)) {
			return "text/xml";
		}
		// If it's a stream, an array of bytes, or a char, then it is an octet-stream.
		else if(InputStream.class.equals(returnType)
				|| byte[].class.equals(returnType)
				|| char[].class.equals(returnType)) {
			return "application/octet-stream";
		}
		// If there is no return value then there is no content type.
		else if(void.class.equals(returnType)) {
			// A void method has no response body, so it has no content type.
			return null;
		}
		// Other return types are simple and are converted into text/plain.
		else {
			return "text/plain";
		}
	}

	/**
	 * Returns a name for the RPC request.
	 *
	 * @param serviceName Service name.
	 * @param serviceMethodName Service method name.
	 * @return RPC request name.
	 */
	public static String getRPCMethodRequestName(String serviceName, String serviceMethodName) {
		// Request name is composed of service and service method names.
		return serviceName + "." + serviceMethodName + "Request";
	}

	/**
	 * Returns a name for the RPC response.
	 *  
	 * @param serviceName Service name.
	 * @param serviceMethodName Service method name.
	 * @return RPC response name.
	 */
	public static String getRPCMethodResponseName(String serviceName, String serviceMethodName) {
		// Response name is composed of service and service method names.
		return serviceName + "." + serviceMethodName + "Response";
	}

	/**
	 * Returns a type for the RPC response. 
	 *
	 * @param serviceMethod RPC method.
	 * @return RPC response name.
	 */
	public static String getRPCMethodResponseType(Method serviceMethod) {
		// Method annotations are passed along so a method-level @XmlRootElement can supply the
		// element name.
		return XmlSerializeHelper.getXmlRootElementName(serviceMethod.getReturnType(), serviceMethod.getAnnotations());
	}
}
