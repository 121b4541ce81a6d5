/*
 * Dispatches HTTP requests to annotated methods of registered service objects and writes each
 * result back as the response entity. response() answers the fixed paths "/", "/services_xsd.xml"
 * and "/types.xsd" itself; for any other path it takes the first two path segments as service and
 * method name, picks JSON or XML from the json query flag and the Content-Type and Accept headers,
 * and matches the HTTP verb, or its X-HTTP-Method-Override, against each WebMethod annotation.
 * invokeServiceMethod builds the arguments through buildParametersList and parseInputStream,
 * invokes the method, sets headers with sendHttpResponseHeaders, and leaves the body to
 * sendHttpResponseBody inside an EntityTemplate. Streamed uploads may be buffered in temp files
 * that are deleted after the body is written or when the stream given to the service is closed.
 * Service exceptions are turned into HTTP error responses, and one lazily created XmlSerializer is
 * shared by all instances.
 */
package com.obtazo.android.webservice;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.common.HttpUtils;
import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializer;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;
import com.obtazo.android.serializer.FastXmlSerializer;
import com.obtazo.android.serializer.JSONSerializer;
import com.obtazo.android.serializer.StringSerializer;
import com.obtazo.android.serializer.StringUtils;
import com.obtazo.android.serializer.XmlSerializeHelper;
import com.obtazo.android.serializer.XmlSerializer;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.serializer.exception.SerializerException;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.annotation.WebParam.Mode;
import com.obtazo.android.webservice.exception.ServiceBadRequestException;
import com.obtazo.android.webservice.exception.ServiceException;
import com.obtazo.android.webservice.exception.ServiceInternalErrorException;
import com.obtazo.android.webservice.exception.ServiceInvalidParametersException;
import com.obtazo.android.webservice.exception.ServiceNotFoundException;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;
import com.obtazo.android.webservice.xmlhelper.XmlDocument;
import com.obtazo.android.webservice.xmlhelper.XmlException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.util.Streams;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServiceResponseHandler 
{
    /**
     * Log tag, also used by the nested TempFileInputStream when it deletes its file.
     */
    private static String LOG_TAG = ServiceResponseHandler.class.getSimpleName();
    /**
     * Activity key handed to ServiceContentProducer for most services; the RPC key below replaces
     * it for RPCService instances whose simple class name is not DiverseService.
     */
    static final private String ACTIVITY_KEY = ServiceResponseHandler.class.getSimpleName();
    static final private String ACTIVITY_KEY_RPC = RPCService.class.getSimpleName();
    /**
     * Created on the first XML body parsed by parseInputStream and then reused by every handler
     * instance, since the field is static.
     */
    static XmlSerializer xmlSerializer = null;
    
    /**
     * Registry used to list services for the index pages and to resolve the first path segment to
     * a service object.
     */
    protected ServiceManager mServiceManager = null;
    
    /**
     * Chunk size for stream copies and the upper bound of the initial in-memory buffer in
     * parseInputStream.
     */
    protected static final int BUFFER_SIZE = 4096;
    
    /**
     * Serializer choice codes. UNDEFINED means no preference was found in the request;
     * XmlRootElement results are then written and typed as XML, because only the JSON code is
     * tested when serializing.
     */
    protected static final int SERIALIZER_UNDEFINED = 0;
    protected static final int SERIALIZER_JSON = 1;
    protected static final int SERIALIZER_XML = 2;
    
    /**
     * Registrar passed to every ServiceContentProducer created for a response body.
     */
    private ServiceActivityRegistrar mActivityRegistrar = null;

    public ServiceResponseHandler(ServiceManager serviceManager, ServiceActivityRegistrar activityRegistrar) 
    {
        this.mServiceManager = serviceManager;
        this.mActivityRegistrar = activityRegistrar;
    }

    /**
     * Returns true when this handler built the response, false when no registered service matches
     * the first path segment, so the server can pass the request on. HttpResponseException carries
     * the status the caller should answer with; every other failure is wrapped into an
     * HttpException.
     */
    public boolean response(final HttpRequest request, 
                            final HttpResponse response,
                            HttpContext context) throws HttpException, HttpResponseException 
    {
        boolean responseHandled = false;

        try {
            
            String serviceName = null;
            URI uri = null;
            // An empty host is used when the request has no Host header, so generated links such
            // as "/Files/service.wadl" become relative to the server root.
            String hostName = new String();
            String host = null;
            // Upper-cased so the later comparisons with "GET", "OPTIONS" and WebMethod enum names
            // ignore the case the client used.
            String method = request.getRequestLine().getMethod().toUpperCase();
            String methodString = null;
            int serializerType = SERIALIZER_UNDEFINED;
            Map<String, String> queryParams = null;

            Header[] hostHeaders = request.getHeaders("HOST");
            if (hostHeaders != null && hostHeaders.length > 0) {
                host = "http://" + hostHeaders[0].getValue();
            } else {
                host = hostName;
            }

            // get the uri from the request
            String encodedUrl = request.getRequestLine().getUri();
            try {
                // The raw request target is parsed; a malformed one ends the request with 400
                // before any service is looked up.
                uri = new URI(encodedUrl);
            } catch (URISyntaxException e1) {
                throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST, "Bad Request");
            }
            // URI.getPath returns the decoded path, so the service and method names below are
            // matched after percent-decoding.
            String path = uri.getPath();

            // Token 1 is read below as the service name and token 2 as the optional method name.
            String tokens[] = StringUtils.splitString(path, "/");
            if (path.equals("/")) 
            {
                // Same verb rule on all three fixed paths: GET and HEAD get the content, OPTIONS
                // gets 200 with an Allow header and no body, anything else gets 405.
                if (!method.equals("GET") && !method.equals("HEAD")) 
                {
                    if (!method.equals("OPTIONS")) {
                        throw new HttpResponseException(HttpStatus.SC_METHOD_NOT_ALLOWED, "Method not allowed");
                    }

                    response.setStatusCode(HttpStatus.SC_OK);
                    response.setEntity(null);
                    response.setHeader("Allow", "GET, HEAD");

                    responseHandled = true;

                } else {
                    // Only RPCService instances are listed, each linking to "<name>/service.wadl"
                    // relative to the index page; other registered services are left out.
                    String resultList = new String("<html><body><h1>Available Services</h1><ul>");
                    final List<Object> services = mServiceManager.getServices();
                    for (final Object service : services) {
                        if (service instanceof RPCService) 
                        {
                            final String servicePrettyName = ServiceRPCHelper.getRPCServiceName(service.getClass());
                            resultList += "<li><a href=\"" + servicePrettyName + "/service.wadl\">" + servicePrettyName + "</a></li>";
                        }
                    }
                    resultList += "</ul><ul><li><a href=\"services_xsd.xml\">All Services</a></li></ul></html>";
                    resultList += "</ul><h1>XML Schema Type Definition</h1><ul><li><a href=\"types.xsd\">types.xsd</a></li></ul></html>";

                    try {
                        // No charset is passed here, unlike the /types.xsd entity, which names
                        // UTF-8 explicitly.
                        final StringEntity entity = new StringEntity(resultList);
                        entity.setContentType("text/html");
                        response.setEntity(entity);
                        response.setStatusCode(HttpStatus.SC_OK);
                        responseHandled = true;
                        
                    } catch (final UnsupportedEncodingException exception) {
                        exception.printStackTrace();
                        throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, exception.getLocalizedMessage());
                    } catch (final IllegalStateException exception) {
                        exception.printStackTrace();
                        throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, exception.getLocalizedMessage());
                    }
                }

            } else if (path.equals("/services_xsd.xml")) {
                
                if (!method.equals("GET") && !method.equals("HEAD")) {

                    if (!method.equals("OPTIONS")) {
                        throw new HttpResponseException(HttpStatus.SC_METHOD_NOT_ALLOWED, "Method not allowed");
                    }

                    response.setStatusCode(HttpStatus.SC_OK);
                    response.setEntity(null);
                    response.setHeader("Allow", "GET, HEAD");

                    responseHandled = true;

                } else {
                    final Document xmlDoc = XmlDocument.createDocument("applications_xsi", null);
                    final Element xmlElem = xmlDoc.getDocumentElement();
                    
                    final List<Object> services = mServiceManager.getServices();
                    for (final Object service : services) {

                        if (service instanceof RPCService) 
                        {
                            final String servicePrettyName = ServiceRPCHelper.getRPCServiceName(service.getClass());
                            final String applicationRel = host + "/" + servicePrettyName + "/service.wadl";
                            final Element application = XmlDocument.createChild(xmlElem, "application", null);
                            application.setAttribute("href", applicationRel);
                        }                                                            
                    }

                    // produce the entity
                    final EntityTemplate template = new EntityTemplate(new ContentProducer() 
                        {
                            public void writeTo(final OutputStream outstream) throws IOException 
                            {
                                // No charset is given, so the platform default is used; on Android
                                // that is UTF-8, matching the declared content type.
                                final java.io.Writer writer = new OutputStreamWriter(outstream);
                                try {
                                    XmlDocument.write(xmlDoc.getDocumentElement(), writer);
                                } catch (final XmlException e) {
                                    writer.write("XmlException: " + e.getLocalizedMessage());
                                } finally {
                                    // Only flushed, not closed: the output stream belongs to the
                                    // server writing the entity.
                                    writer.flush();
                                }
                            }
                        });

                    response.setStatusCode(HttpStatus.SC_OK);
                    template.setContentType("text/xml; charset=UTF-8");
                    response.setEntity(template);
                    responseHandled = true;
                }
            } else if (path.equals("/types.xsd")) {

                if (!method.equals("GET") && !method.equals("HEAD")) {

                    if (!method.equals("OPTIONS")) {
                        throw new HttpResponseException(HttpStatus.SC_METHOD_NOT_ALLOWED, "Method not allowed");
                    }

                    response.setStatusCode(HttpStatus.SC_OK);
                    response.setEntity(null);
                    response.setHeader("Allow", "GET, HEAD");

                    responseHandled = true;

                } else {
                    try {
                        final HashMap<String, String> methodComments = new HashMap<String, String>();
                        // The schema is generated from every registered service, not only RPC
                        // ones, with an empty comment map.
                        final Document wsdl = XSDResponseHandler.describeService(host, mServiceManager.getServices().toArray(), methodComments);

                        // Serialized to a string up front, so generation errors still map to a 500
                        // below instead of reaching the client as a broken body.
                        final StringEntity entity = new StringEntity(XmlDocument.write(wsdl.getDocumentElement()), HTTP.UTF_8);
                        entity.setContentType("text/xml; charset=UTF-8");
                        response.setEntity(entity);
                        responseHandled = true;
                    } catch (XmlException e) {
                        throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
                    } catch (java.nio.charset.UnsupportedCharsetException e) {
                        throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
                    } catch (ServiceException e) {
                        throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
                    }
                }
            } else {

                // Any other path needs at least a service segment, otherwise 400.
                if (tokens.length < 2) {
                    throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST, "Bad Request");
                }

                serviceName = tokens[1]; // first token after "/" is the service name we look for

                // Without a method segment methodString stays null, and only WebMethods whose RPC
                // name is "*" can match.
                if (tokens.length >= 3) {
                    methodString = tokens[2];
                }

                // find right service
                final Object service = mServiceManager.findServiceByName(serviceName);

                String rawQueryString = uri.getRawQuery();
                if( rawQueryString != null ) {
                    // Query parameters are parsed from the raw query string; an absent query
                    // yields an empty map so the lookups below need no null checks.
                    queryParams = HttpUtils.getQueryMap(uri.getRawQuery());
                } else {
                    queryParams = new HashMap<String, String>();
                }

                // Check if requested json as a query param. This will overwrite Content-Type and Accept header values
                if( queryParams.containsKey("json") ) {
                    if( Boolean.parseBoolean(queryParams.get("json")) ) {
                        serializerType = SERIALIZER_JSON;
                    }
                }
                
                // Find serializer type based on Content-Type header
                if( serializerType == SERIALIZER_UNDEFINED ) {
                    // The whole Content-Type value is compared, so "application/json;
                    // charset=UTF-8" does not match and the Accept header decides instead.
                    final Header contentTypeHeader = request.getLastHeader("Content-Type");
                    if( contentTypeHeader != null ) {
                        String contentType = contentTypeHeader.getValue();
                        if( TextUtils.equals(contentType, "application/json" )
                            || TextUtils.equals(contentType, "application/x-json")
                            || TextUtils.equals(contentType, "application/jsonrequest")) {
                            serializerType = SERIALIZER_JSON;
                        }
                    }
                }

                // Find serializer type based on Accept header
                if( serializerType == SERIALIZER_UNDEFINED ) {
                    // Accept entries are scanned in header order and q-values are ignored:
                    // "text/html, application/xml, application/json" selects XML because it is the
                    // first known type; no known type leaves the choice undefined.
                    final Header tokenheader = request.getLastHeader("Accept");
                    if( tokenheader != null ) {
                        final HeaderElement[] headerElements = tokenheader.getElements();
                        if( headerElements != null ) {
                            for( int i=0; i<headerElements.length; i++ ) {
                                String accepType = headerElements[i].getName();
                                if( TextUtils.equals(accepType, "application/json" )
                                        || TextUtils.equals(accepType, "application/x-json")
                                        || TextUtils.equals(accepType, "application/jsonrequest")) {
                                    serializerType = SERIALIZER_JSON;
                                    break;
                                } else if( TextUtils.equals(accepType, "application/xml" )
                                           || TextUtils.equals(accepType, "text/xml") ) {
                                    serializerType = SERIALIZER_XML;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                // Try to handle as HTTP override request
                final Header headerOverride = request.getLastHeader("X-HTTP-Method-Override");
                // The override replaces the verb for service dispatch only; it is read after the
                // fixed paths were answered, so it has no effect there.
                if( headerOverride != null ) {
                    method = headerOverride.getValue().trim().toUpperCase();
                }

                // could we find the correct service?
                if (service != null) {
                    // Class.getMethods includes inherited public methods in no guaranteed order,
                    // so when several methods match the same name and verb, whichever comes first
                    // is invoked.
                    final Method[] methods = service.getClass().getMethods();

                    // searching for matching method...
                    boolean sanityCheckPassed = false;

                    for (final Method controllerMethod : methods) {

                        if (controllerMethod.isAnnotationPresent(WebMethod.class)) {
                            String methodName = ServiceRPCHelper.getRPCMethodName(controllerMethod);

                            // A "*" RPC name acts as a wildcard for any method segment, including
                            // a missing one.
                            if (TextUtils.equals("*", methodName) || (methodString != null && TextUtils.equals(methodString, methodName))) {

                                // Set when a name matches regardless of verb, which separates 404
                                // (no such method name) from 405 or OPTIONS handling (name known,
                                // verb not declared).
                                sanityCheckPassed = true;

                                // Check the annotation for each method
                                if (method.equals(controllerMethod.getAnnotation(WebMethod.class).method().name())) {
                                    return invokeServiceMethod(request, response, queryParams, serializerType, service, controllerMethod, host);
                                }
                            }
                        }
                    }

                    // Test if sanity check also failed
                    if (!sanityCheckPassed) 
                    {
                        throw new HttpResponseException(HttpStatus.SC_NOT_FOUND, "Not Found");
                    }

                    // Presence of Access-Control-Request-Method marks a CORS preflight, which
                    // decides below whether the CORS headers are added.
                    final Header originHeader = request.getLastHeader("Access-Control-Request-Method");

                    // add support for CORS http option preflight request
                    if (method.equalsIgnoreCase("OPTIONS")) 
                    {
                        // Base list of request headers always allowed; header names of matching
                        // methods' HEADER parameters are appended by updateOptionValuesForMethod.
                        final StringBuilder allowedMethods = new StringBuilder();
                        final StringBuilder allowedHeaders = new StringBuilder();
                        allowedHeaders.append("Content-Type, Accept, X-HTTP-Method-Override, Set-Cookie, Cookie, X-Requested-With");

                        // Register header and http method values to be returned in the http option response:
                        final Method[] methodsarray = service.getClass().getMethods();
                        // Methods are matched by exact RPC name here, without the "*" wildcard
                        // used in the dispatch loop above.
                        for (final Method registryEntry : methodsarray) {
                            if (registryEntry.isAnnotationPresent(WebMethod.class) && methodString.equals(ServiceRPCHelper.getRPCMethodName(registryEntry))) 
                            {
                                updateOptionValuesForMethod(registryEntry, allowedMethods, allowedHeaders);
                            }
                        }
                        
                        // Lists each matching method's verb, e.g. one GET and one PUT method give
                        // "GET, PUT".
                        response.addHeader("Allow", allowedMethods.toString());

                        if (originHeader != null) 
                        {
                            // CORS headers are sent only for a preflight; a plain OPTIONS request
                            // receives just Allow.
                            response.addHeader("Access-Control-Allow-Origin", "*");
                            response.addHeader("Access-Control-Allow-Methods", allowedMethods.toString());
                            response.addHeader("Access-Control-Allow-Headers", allowedHeaders.toString());
                            response.addHeader("Access-Control-Max-Age", "1728000");
                        }

                        response.setStatusCode(HttpStatus.SC_OK);
                        response.setEntity(null);
                        responseHandled = true;

                    } else 
                    {
                        // The name exists but not for this verb, so 405.
                        throw new HttpResponseException(HttpStatus.SC_METHOD_NOT_ALLOWED, "Method Not Allowed");
                    }
                }
                // else: no such service here; the request is left to the server's next handler
            }
        } catch (final HttpResponseException e) {
            // the caller answers it with its status code
            throw e;
        } catch (final Throwable e) {
            // Any other failure, including runtime errors from the service registry, becomes a
            // generic HttpException that keeps the cause.
            throw new HttpException("Service handler failed." , e);
        }

        // report handling
        return responseHandled;
    }

    /**
     * Appends the method's verb to allowedMethods, separated by ", " once the builder is
     * non-empty, and the name of each HEADER-type WebParam to allowedHeaders, separated by a
     * single space, e.g. a "Range" parameter turns "..., X-Requested-With" into "...,
     * X-Requested-With Range".
     */
    private void updateOptionValuesForMethod(final Method headerEntry, final StringBuilder allowedMethods, final StringBuilder allowedHeaders) 
    {
        // Add the HTTP method to the http option string
        final WebMethod methodAnno = headerEntry.getAnnotation(WebMethod.class);
        final String methodString = methodAnno.method().name();
        if (allowedMethods.length() > 0) 
        {
            allowedMethods.append(", ");
        }
        allowedMethods.append(methodString);

        // One entry per parameter, empty for a parameter without annotations, so the inner loop
        // simply finds nothing for it.
        final Annotation[][] annotations = headerEntry.getParameterAnnotations();

        // checking for WebParameter annotations:
        if (annotations != null) {

            for (Annotation[] elementParameter : annotations) {
                if (elementParameter == null) {
                    continue;
                }

                for (Annotation elementAnnotation : elementParameter) {

                    if (elementAnnotation instanceof WebParam) {
                        final WebParam webParameter = (WebParam) elementAnnotation;
                        if (webParameter.type() == WebParam.Type.HEADER) {
                            allowedHeaders.append(" ");
                            allowedHeaders.append(webParameter.name());
                        }
                    }
                }
            }
        }
    }

    /** Invoke service method */
    private boolean invokeServiceMethod(final HttpRequest request, 
                                        final HttpResponse response, 
                                        final Map<String, String> queryParams,
                                        final int serializerType, 
                                        final Object service, 
                                        final Method method, 
                                        final String host)
    {
        // invoke the matching method with the given parameters from the request,
        // requires an input parameter annotation

        // Retrieve method specific methods and annotations
        final Class<?>[] parameterTypes = method.getParameterTypes();
        final Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        // The key decides how ServiceContentProducer registers the activity of writing this
        // response.
        String activityKey = ACTIVITY_KEY;
        
        // If it is an RPC service we use a different activity key
        if (service instanceof RPCService && !service.getClass().getSimpleName().equals("DiverseService"))
        {
            activityKey = ACTIVITY_KEY_RPC;
        }

        try {

            // Filled by parseInputStream with temp files buffering uploaded streams; they are
            // deleted once the response body has been written.
            final List<File> tempFiles = new Vector<File>();
            // Null for a method without parameters, which the count check below treats as zero.
            final Object parameters[] = buildParametersList(request, queryParams, parameterTypes, parameterAnnotations, tempFiles, host);

            int parameterCount = 0;
            if (parameters != null) 
            {
                parameterCount = parameters.length;
            }

            // Each parameter needs one annotation array and one argument; a mismatch is reported
            // as invalid parameters (406).
            if (parameterCount != parameterAnnotations.length || parameterCount != parameterTypes.length) 
            {
                throw new ServiceInvalidParametersException("Invalid number of arguments.");
            }

            try {

                // invoke the method with the parameters
                final Object returnValue = method.invoke(service, parameters);
                final Class<?> returnType = method.getReturnType();
                // The body is produced only when the server writes the entity, after this method
                // has returned, so failures there cannot change the status and are written as text
                // instead.
                EntityTemplate template = new EntityTemplate(new ServiceContentProducer(mActivityRegistrar, activityKey) {
                    @Override
                    public void doWriteTo(final OutputStream outstream) throws IOException 
                    {
                        try {
                            sendHttpResponseBody(request, outstream,serializerType, service, method, parameterTypes,
                                        parameterAnnotations, parameters, returnType, returnValue);

                        } catch (final ServiceException e) 
                        {
                            final java.io.Writer writer = new OutputStreamWriter(outstream, "UTF-8");
                            writer.write("XmlException: " + e.getLocalizedMessage());
                            writer.flush();
                        } finally {
                            // Delete any temporary files and close the stream
                            for( File tempFile : tempFiles ) 
                            {
                                // Temp files are removed only after the body is complete, because
                                // an InputStream argument may still be read by the return value.
                                tempFile.delete();
                            }
                            outstream.close();
                        }
                    }
                });

                // The body length is unknown in advance, so HTTP/1.1 and later responses are
                // chunked; HTTP/1.0 responses are sent unchunked.
                if (response.getProtocolVersion().greaterEquals(HttpVersion.HTTP_1_1)) {
                    template.setChunked(true);
                }
                
                
                // Headers are set first because a service may return a Content-range through an
                // OUT header parameter, which the status selection below reads.
                sendHttpResponseHeaders(request, response, serializerType, template, service, method, parameterTypes, parameterAnnotations, parameters, returnType, returnValue);

                // a WebDAV multistatus answers 207, a served byte range 206
                final Header contentRange = response.getFirstHeader("Content-range");
                // A WebDAVXmlElement result gives 207; otherwise a non-empty Content-range gives
                // 206, e.g. "bytes 0-99/1000"; anything else gives 200.
                response.setStatusCode(returnValue instanceof WebDAVXmlElement ? HttpStatus.SC_MULTI_STATUS
                        : contentRange != null && contentRange.getValue().length() > 0 ? HttpStatus.SC_PARTIAL_CONTENT
                        : HttpStatus.SC_OK);
                response.setEntity(template);
                return true;
                
            } catch (final IllegalAccessException exception) {
                exception.printStackTrace();
                throw new ServiceInternalErrorException(exception.getMessage(), exception);
                
            } catch (final InvocationTargetException exception) 
            {
                // Unwraps the exception thrown by the service; a ServiceException is rethrown as
                // is so the catch blocks below map its type to a status, and any other cause
                // becomes a 500.
                Throwable originalException = exception.getCause();
                
                if (originalException == null) 
                {
                    originalException = exception;
                }
                
                originalException.getStackTrace();

                if (!(originalException instanceof ServiceException)) 
                {
                    throw new ServiceInternalErrorException(originalException.getMessage(), originalException);
                    
                } else {
                    ServiceException serviceException = (ServiceException) originalException;
                    // Status response exceptions are expected outcomes carrying their own status,
                    // so their stack trace is not printed.
                    if(!(serviceException instanceof ServiceStatusResponseException)) 
                    {
                        exception.printStackTrace();
                    }
                    
                    throw serviceException;
                }
            } 

        } catch (ServiceStatusResponseException exception) 
        {
            // The exception carries the HTTP status and text to send, so no mapping is needed.
            HttpUtils.sendErrorResponse(response, exception.status, exception.name);
            return true;
            
        } catch (final ServiceNotFoundException exception) 
        {
            exception.printStackTrace();
            // Mapping of the remaining service exceptions: not found to 404, bad request to 400,
            // invalid parameters to 406, internal error and any other ServiceException to 500; the
            // general case must stay last so the specific handlers run first.
            HttpUtils.sendErrorResponse(response, HttpStatus.SC_NOT_FOUND, exception);
            return true;
            
        } catch (final ServiceBadRequestException exception) 
        {
            exception.printStackTrace();
            HttpUtils.sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, exception);
            return true;
            
        } catch (final ServiceInvalidParametersException exception) 
        {
            exception.printStackTrace();
            HttpUtils.sendErrorResponse(response, HttpStatus.SC_NOT_ACCEPTABLE, exception);
            return true;
            
        } catch (final ServiceInternalErrorException exception) 
        {
            exception.printStackTrace();
            HttpUtils.sendErrorResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, exception);
            return true;
            
        } catch (final ServiceException exception) 
        {
            exception.printStackTrace();
            HttpUtils.sendErrorResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, exception);
            return true;
        }
    }

    /**
     * Deserialize the ingoing http request and set the corresponding parameters
     * of the service method
     * 
     * @param request
     * @param parameterTypes
     * @param parameterAnnotations
     * @return parameters object array
     * @throws ServiceException
     */
    private static Object[] buildParametersList(final HttpRequest request, 
                                                final Map<String, String> queryParams,
                                                final Class<?>[] parameterTypes, 
                                                final Annotation[][] parameterAnnotations,
                                                final List<File> tempFiles,
                                                final String host) throws ServiceException 
    {
        // Stays null for a method without parameters; the caller treats that as an empty argument
        // list.
        Object[] parameters = null;
        
        // Build parameter vector and push in all headers...
        if (parameterTypes.length > 0) 
        {
            parameters = new Object[parameterTypes.length];
            // Maps each WebParam name to its index so multipart parts can be routed by name; with
            // duplicate names the later index wins. formParamAnnotations keeps the WebParam of
            // every parameter, not only FORM ones.
            final HashMap<String, Integer> formParameters = new HashMap<String, Integer>( parameterTypes.length);
            final WebParam[] formParamAnnotations = new WebParam[parameterTypes.length];

            // requiredInputCount counts non-optional inputs and only feeds the final error
            // message; inputCount counts every filled slot and must equal the parameter count at
            // the end.
            int requiredInputCount = 0;
            int inputCount = 0;
            boolean inputFormData = false;
            
            // Search input parameters and build headers parameter array
            for (int i = 0; i < parameterTypes.length; i++) {
                final Annotation[] annotations = parameterAnnotations[i];

                WebParam parameter = null;

                // No break, so when several WebParam annotations were present the last one would
                // be used.
                for (final Annotation annotation : annotations) {

                    if (annotation instanceof WebParam) {
                        parameter = (WebParam) annotation;
                    }
                }

                // Every parameter must carry @WebParam, otherwise the request fails with 406
                // before anything is read.
                if (parameter == null) {

                    throw new ServiceInvalidParametersException(String.format("Parameter #%d " +
                        "is not annotated correctly! Expected @WebParam annotation.", Integer.valueOf(i)));
                }

                // Any mode other than OUT is read from the request.
                final boolean isInputParameter = (parameter.mode() != Mode.OUT) ? true : false;
                final Class<?> parameterType = parameterTypes[i];
                String value = null;

                formParamAnnotations[i] = parameter;
                formParameters.put(parameter.name(), i);

                // Keep track of form input data parameters: Field sanity checks are postponed until the input stream data has been deserialized:
                if( parameter.type() == WebParam.Type.FORM ) 
                {
                    inputFormData = true;
                }

                if (isInputParameter) 
                {
                    if (!parameter.optional()) 
                    {
                        requiredInputCount++;
                    }

                    final String name = parameter.name();
                    
                    // Identify service addresss:
                    if( parameter.type() == WebParam.Type.SERVERURL ) {
                        value = host;
                    }

                    if (parameter.type() == WebParam.Type.HEADER) 
                    {
                        // check if it is an array of header values
                        if (parameterType.isArray() && parameterType.getComponentType() == HeaderValue.class) 
                        {
                            if (name.endsWith("*")) {
                                // Collect all headers starting with the given prefix as name/value pairs
                                final Vector<HeaderValue> headerValues = new Vector<HeaderValue>();
                                final String wildcardName = name.substring(0, name.length() - 1);

                                final Header[] allHeaders = request.getAllHeaders();
                                for (final Header requestHeader : allHeaders) {
                                    if (requestHeader.getName().startsWith(wildcardName)) {
                                        HeaderValue headerValue = new HeaderValue();
                                        headerValue.name = requestHeader.getName();
                                        headerValue.value = requestHeader.getValue();
                                        headerValues.add(headerValue);
                                    }
                                }
                                parameters[i] = headerValues.toArray(new HeaderValue[headerValues.size()]);
                                inputCount++;
                            } else {
                                throw new ServiceInvalidParametersException("Header value array expected.");
                            }
                        } 
                        else // default case of a single name/value pair
                        {
                            // For a single value the last occurrence of a repeated header wins and
                            // a warning is logged.
                            Header[] headers = request.getHeaders(name);

                            if (headers != null && headers.length >= 1) 
                            {
                                value = headers[headers.length-1].getValue();
                                
                                if(headers.length>1) {
                                    Log.w(LOG_TAG, String.format("Request contains more than one HTTP header of name \"%s\".",name));
                                }
                            }
                        }
                        
                    } 
                    // Add query parameter values 
                    else if ( parameter.type() == WebParam.Type.QUERY ) 
                    {
                        // A missing query parameter leaves value null; the slot is then filled by
                        // a default or rejected in the final loop.
                        if ( queryParams.containsKey(parameter.name()) ) 
                        {
                            value = queryParams.get(parameter.name());
                        }
                        
                    }
                    // Add query path for sub-directory 
                    else if ( parameter.type() == WebParam.Type.PATH ) 
                    {
                        // The raw request URI is tokenized on "/": "/Files/list/docs" yields
                        // "docs", "/Files/list/a/b" only "a", and "/Files/list" keeps the whole
                        // URI; for a first segment "dav.svc" or "webdav", in any case, the full
                        // URI such as "/webdav/a/b" is passed.
                        String requestUrl = request.getRequestLine().getUri();
                        StringTokenizer tok = new StringTokenizer(requestUrl, "/", false );
                        String module = tok.nextToken();
                        if( !"dav.svc".equalsIgnoreCase(module) && !"webdav".equalsIgnoreCase(module) )
                        {
                            if (tok.hasMoreTokens()) tok.nextToken(); //Skip method name
                            
                            if (tok.hasMoreElements())
                                requestUrl = tok.nextToken();
                        }
                        value = requestUrl;                        
                    }
                    else if ( parameter.type() == WebParam.Type.BODY ) 
                    {
                        // Handled later
                        Log.i(LOG_TAG, "Input parameter BODY handled later"+parameter.name());
                    }
                }
                
                // HEADER, QUERY, PATH and SERVERURL values arrive as strings and are converted by
                // StringSerializer; a conversion failure becomes 406.
                if(value != null) 
                {
                    // This includes @param type 'Header', 'PathParam' and 'queryParam'
                    try {
                        parameters[i] = StringSerializer.deserialize(value, parameterType);
                        inputCount++;
                    } catch (final SerializerException exception) 
                    {
                        throw new ServiceInvalidParametersException(exception);
                    }
                }
            }

            // Only requests that can carry an entity have their body read; for others BODY and
            // FORM parameters fall to the defaults below.
            if (request instanceof HttpEntityEnclosingRequest) 
            {
                final HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
                InputStream inputStream = null;
                try 
                {
                    inputStream = entityRequest.getEntity().getContent();

                    final Hashtable<String, String> headerAttributes;
                    String contentType = null;
                    long contentLength = 0;
                    
                    // HttpEntity reports a negative length when it is unknown, which still passes
                    // the "!= 0" check below and reaches parseInputStream.
                    contentLength = entityRequest.getEntity().getContentLength();

                    // Parse content type and content length
                    final Header[] headers = request.getHeaders("CONTENT-TYPE");
                    if (headers != null && headers.length>0) 
                    {
                        // The last Content-Type header is split at ";", e.g. "multipart/form-data;
                        // boundary=XyZ" gives the media type "multipart/form-data" plus the
                        // attributes from which the boundary is read below.
                        final String[] headerValues = StringUtils.splitString(headers[headers.length-1].getValue(), ";");
                        headerAttributes = HttpUtils.parseHTTPHeaderAttributes(headerValues);
                        contentType = headerValues[0].trim();
                    } else 
                    {
                        // A missing Content-Type is treated as raw bytes with no attributes, which
                        // the multipart checks below reject.
                        contentType = "application/octet-stream";
                        headerAttributes = null;
                    }
                    
                    if( !inputFormData ) 
                    {
                        // No form input data available. Try to find input parameter annotated to handle this
                        for( int i = 0; i < parameterTypes.length; i++ ) {
                            
                            WebParam paramBody = formParamAnnotations[i];
                            // Only the first non-OUT BODY parameter receives the body; an empty
                            // body leaves an optional one null for the default handling below and
                            // fails for a required one.
                            if(paramBody!=null && paramBody.type()==WebParam.Type.BODY && paramBody.mode()!=Mode.OUT) {
                                
                                if( contentLength != 0 ) 
                                {
                                    try {
                                        parameters[i] = parseInputStream(inputStream, contentLength, contentType, parameterTypes[i], parameterAnnotations[i], tempFiles, request.getRequestLine().toString());
                                        inputCount++;
                                        
                                    } catch (SerializerException e) {
                                        throw new ServiceInvalidParametersException(e);
                                     }
                                    break;  // The body is read into the first matching BODY parameter only
                                } else if( !paramBody.optional() ) 
                                {
                                    throw new ServiceInvalidParametersException("Missing data for nonoptional BODY parameter");
                                }
                            }
                        }
                    }
                    else 
                    {
                        // Sanity checks:
                        if (!contentType.startsWith("multipart/")) 
                        {
                            throw new ServiceBadRequestException("Unexpected request body content type! Expected multipart body.");
                        } else if(headerAttributes == null) 
                        {
                            throw new ServiceBadRequestException("Malformed HTTP multipart content-type header!");
                        } else if (!headerAttributes.containsKey("boundary")) 
                        {
                            throw new ServiceBadRequestException("Boundary not set for multipart request!");
                        }
                        
                        // The boundary string is converted with the platform default charset.
                        final byte[] boundary = headerAttributes.get("boundary").getBytes();
                        
                        try 
                        {
                            final MultipartStream multipartStream = new MultipartStream(inputStream, boundary);
                            // skipPreamble returns false when the body contains no part, so the
                            // loop is skipped.
                            boolean nextPart = multipartStream.skipPreamble();
                            
                            while (nextPart) 
                            {
                                // Read one chunk...
                                final java.io.ByteArrayOutputStream partBodyData = new java.io.ByteArrayOutputStream();
                                final Hashtable<String, String> headerFields = HttpUtils.parseHTTPHeader(multipartStream.readHeaders());
                                final String desc = headerFields.get("CONTENT-DISPOSITION");
                                final String partContentType = headerFields.get("CONTENT-TYPE");
                                String partName = null;
                                
                                
                                if (desc != null) 
                                {
                                    // The part is routed by the name attribute of its
                                    // Content-Disposition header, e.g. form-data; name="file"
                                    // targets the parameter named "file".
                                    partName = HttpUtils.parseHTTPHeaderAttributes(desc).get("name");
                                }
                                
                                if (partName == null) 
                                {
                                    throw new ServiceInvalidParametersException("Missing name attribute for multipart chunk");
                                }
                                
                                // Reads MultipartStream body and writes it to partBodyData
                                multipartStream.readBodyData(partBodyData);
                                
                                try 
                                {
                                    // Parts whose name matches no FORM parameter are dropped; a
                                    // matching part is buffered fully in memory before being
                                    // parsed.
                                    final Integer idx = formParameters.get(partName);
                                    if( idx != null ) 
                                    {
                                        final WebParam parameter = formParamAnnotations[idx];
                                        final Class<?> paramClass = parameterTypes[idx];
                                        
                                        if( parameter != null && parameter.type()==WebParam.Type.FORM && parameter.mode()!=Mode.OUT) 
                                        {
                                            final byte[] bodyBytes = partBodyData.toByteArray();
                                            final InputStream chunkInputStream = new ByteArrayInputStream(bodyBytes);
                                            final long chunkContentLength = bodyBytes.length;
                                            
                                            // Parse data into requested parameter value
                                            parameters[idx] = parseInputStream(chunkInputStream, chunkContentLength, partContentType, paramClass, parameterAnnotations[idx], tempFiles, request.getRequestLine().toString());
                                            
                                            chunkInputStream.close();
                                            inputCount++;
                                        }
                                    } 
                                    
                                } catch (final SerializerException exception) 
                                {
                                    throw new ServiceInvalidParametersException( String.format("Failed to deserialize parameter \"%s\"", partName), exception);
                                } 
                                
                                // continue with the next chunk
                                nextPart = multipartStream.readBoundary();
                            }

                        } catch (final MultipartStream.MalformedStreamException exception) 
                        {
                            throw new ServiceInvalidParametersException("Multipart stream failed to follow required syntax", exception);
                        } catch (final IOException exception) 
                        {
                            throw new ServiceBadRequestException("A read or write error occurred", exception);
                        }
                    }
                    
                } catch (final ArrayIndexOutOfBoundsException exception) 
                {
                    // Runtime failures while reading become 500; IllegalStateException and
                    // IOException become 406.
                    throw new ServiceInternalErrorException(exception);
                    
                } catch (final NullPointerException exception) 
                {
                    throw new ServiceInternalErrorException(exception);
                    
                } catch (final IllegalStateException exception) 
                {
                    throw new ServiceInvalidParametersException(exception);
                    
                } catch (final IOException exception) 
                {
                    throw new ServiceInvalidParametersException(exception);
                    
                } finally 
                {
                    // Closes the body stream and consumes any unread content so the connection can
                    // be reused; failures here are only logged.
                    try {
                        if( inputStream != null ) 
                            inputStream.close();
                        // Release HttpEntity
                        entityRequest.getEntity().consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Build final list of parameter objects:
            for( int i = 0; i < parameterTypes.length; i++ )
            {
                final WebParam param = formParamAnnotations[i];
                
                if( parameters[i] == null ) 
                {
                    // Check out or optional parameters
                    if (param.optional() || param.mode() == Mode.OUT) 
                    {
                        try 
                        {
                            if( param.defaultValue().length()>0 ) {
                                // Use default value
                                parameters[i] = StringSerializer.deserialize(param.defaultValue(), parameterTypes[i]);
                                
                            // Provide defaults for Inputstream return values:
                            } else if (InputStream.class.equals(parameterTypes[i]))
                            {
                                parameters[i] = null;
                            // Provide defaults for array return values:
                            } else if (parameterTypes[i].isArray()) 
                            {
                                parameters[i] = null;
                            } else 
                            {
                                parameters[i] = parameterTypes[i].newInstance();
                            }
                            // Slots filled with null still count, so the final check sees them as
                            // provided.
                            inputCount++;
                            
                        } catch (IllegalAccessException exception) 
                        {
                            throw new ServiceInvalidParametersException("Header could not create output parameter \"" + param.name() + "\" of type \"" + parameterTypes[i] + "\".", exception);
                        } catch (InstantiationException exception) 
                        {
                            throw new ServiceInvalidParametersException("Header could not create output parameter \"" + param.name() + "\" of type \"" + parameterTypes[i] + "\".", exception);
                        } catch (SerializerException e) {
                            throw new ServiceInvalidParametersException(e);
                        }
                    } else 
                    {
                        throw new ServiceInvalidParametersException(String.format( "Missing input parameter \"%s\"!", param.name()));
                    }
                } 
            }
            
            // Sanity check: It must be possible to match the number of deserialized and identified parameters:
            if( inputCount != parameterTypes.length ) 
            {
                throw new ServiceInvalidParametersException(String.format("Insufficient number of input parameters! Expected %d parameters but only %d provided.", requiredInputCount, inputCount));                
            }
        }

        return parameters;
    }

    /**
     * Adds the cross-origin headers, copies OUT header parameters into the response, and chooses
     * the entity Content-Type when no parameter set one.
     */
    private static void sendHttpResponseHeaders(final HttpRequest request, 
                                                final HttpResponse response, 
                                                final int serializerType, 
                                                final AbstractHttpEntity entityTemplate, 
                                                final Object service, 
                                                final Method method, 
                                                final Class<?>[] parameterTypes, 
                                                final Annotation[][] parameterAnnotations, 
                                                final Object parameters[], 
                                                final Class<?> returnType, 
                                                final Object returnValue) throws ServiceInvalidParametersException 
    {
        // Update standard response header and serialize result object
        response.addHeader("Access-Control-Allow-Origin", "*");
        // Added to every service response together with the Access-Control-Allow-Origin "*" header
        // above.
        response.addHeader("XDomainRequestAllowed", "1");
        boolean contentTypeExplicitelySet = false;

        // Scan input parameters for output values of header type
        if( parameters != null && parameters.length > 0 ) 
        {
            // append the specified headers to the response, if there are
            // any to append
            for (int i = 0; i < parameterAnnotations.length; i++) 
            {
                // OUT header parameters are read after the service call, using toString of the
                // value the service left there, e.g. an OUT "Content-Type" holding "image/png"
                // sets the entity type and skips the defaults below.
                final Annotation[] annotations = parameterAnnotations[i];
                WebParam parameter = null;

                if (annotations != null) {
                    for (final Annotation annotation : annotations) {

                        if (annotation instanceof WebParam) {
                            parameter = (WebParam) annotation;
                            break;
                        }
                    }
                }

                if (parameter != null) {
                    if (parameter.mode() != Mode.IN && parameter.type() == WebParam.Type.HEADER) 
                    {
                        final String name = parameter.name();
                        final String value = parameters[i].toString();
                        
                        // Adjust response Content-Type if set by response parameter list:
                        if (name.equalsIgnoreCase("content-Type")) 
                        {
                            entityTemplate.setContentType(value);
                            contentTypeExplicitelySet = true;
                            continue;
                        } else if (name.equalsIgnoreCase("content-Encoding")) 
                        {
                            entityTemplate.setContentEncoding(value);
                            continue;
                        }

                        // add header as configured...
                        response.setHeader(name, value);
                    }
                }
            }
        }

        // Fall-through: Set output encoding based on value set for the response data:
        if( !contentTypeExplicitelySet ) 
        {
            if( !void.class.equals( returnType ) ) 
            {
                // An XmlRootElement on the method takes precedence over one on the return type,
                // the same lookup sendHttpResponseBody uses.
                XmlRootElement xmlRootElement = method.getAnnotation(XmlRootElement.class);
                if (xmlRootElement == null) 
                {
                    xmlRootElement = returnType.getAnnotation(XmlRootElement.class);
                }
                
                if (xmlRootElement != null) 
                {
                    // JSON only when the request chose it; an undefined choice yields XML with
                    // UTF-8.
                    if( serializerType == SERIALIZER_JSON ) 
                    {
                        entityTemplate.setContentType("application/json");
                    } else 
                    {
                        entityTemplate.setContentType("text/xml; charset=UTF-8");
                    }
                } else if (Document.class.equals(returnType)) 
                {
                    entityTemplate.setContentType("text/xml; charset=UTF-8");
                    
                } else if( returnValue instanceof byte[] ) 
                {
                    entityTemplate.setContentType("application/octet-stream");
                } else if( returnValue instanceof InputStream ) 
                {
                    entityTemplate.setContentType("application/octet-stream");
                    
                } else 
                {
                    entityTemplate.setContentType("text/plain");
                }
                
            } 
            // void return param: Message object must be set for the content type to be set
            else if (void.class.equals(returnType)) 
            {
                // Matches the "done." text that sendHttpResponseBody writes for void methods.
                entityTemplate.setContentType("text/plain");
            }
        }
    }

    /**
     * Runs inside the entity producer while the server streams the response, writing the return
     * value in a format picked by its runtime type and annotations.
     */
    private static void sendHttpResponseBody(final HttpRequest request, 
                                             final OutputStream outstream, 
                                             final int serializerType, 
                                             final Object service, 
                                             final Method method, 
                                             final Class<?>[] parameterTypes, 
                                             final Annotation[][] parameterAnnotations, 
                                             final Object parameters[], 
                                             final Class<?> returnType, 
                                             final Object returnValue) throws ServiceException, IOException 
    {

        int parameterCount = 0;
        if (parameters != null) 
        {
            parameterCount = parameters.length;
        }

        // Same argument count check as before the call, repeated because this runs later from the
        // entity producer.
        if (parameterCount != parameterAnnotations.length || parameterCount != parameterTypes.length) 
        {
            throw new ServiceInvalidParametersException();
        }

        try {
            if (!void.class.equals(returnType)) 
            {
                final Annotation[] methodAnnotations = method.getAnnotations();

                XmlRootElement xmlRootElementAnno = method.getAnnotation(XmlRootElement.class);
                if (xmlRootElementAnno == null) 
                {
                    xmlRootElementAnno = returnType.getAnnotation(XmlRootElement.class);
                }

                // WebDAV results are checked first and written with an explicit UTF-8 writer,
                // regardless of the chosen serializer.
                if (returnValue instanceof WebDAVXmlElement) 
                {
                    final java.io.Writer writer = new OutputStreamWriter(outstream, "UTF-8");
                    try {
                        WebDAVSerializer.serialize(writer, (WebDAVXmlElement) returnValue);
                    } catch (final SerializerException exception) 
                    {
                        throw new ServiceInternalErrorException(exception.getMessage(), exception);
                    }
                    writer.flush();
                } else if (xmlRootElementAnno != null) 
                {
                    // The root element name is derived from the return type and method
                    // annotations; the namespace comes trimmed from the annotation.
                    final String xmlRootElementName = XmlSerializeHelper.getXmlRootElementName(returnType, methodAnnotations);
                    String namespace = xmlRootElementAnno.namespace().trim();

                    // serialize to json or xml
                    try {
                        final java.io.Writer writer = new OutputStreamWriter(outstream);
                        if( serializerType == SERIALIZER_JSON ) 
                        {
                            JSONSerializer.serialize(writer, xmlRootElementName, returnValue,returnType,methodAnnotations);
                        } else 
                        {
                            FastXmlSerializer.serialize(writer, xmlRootElementName, namespace,returnValue, returnType, methodAnnotations);
                        }
                        
                        writer.flush();
                    } catch (final SerializerException exception) 
                    {
                                    exception.printStackTrace();
                        throw new ServiceInternalErrorException(exception.getMessage(), exception);
                    }
                } else if (Document.class.equals(returnType)) 
                {
                    /*
                     * Handle XML document output
                     */
                    try {
                        final Document document = (Document) returnValue;
                        final java.io.Writer writer = new OutputStreamWriter(outstream);
                        XmlDocument.write(document.getDocumentElement(), writer);
                        writer.flush();
                    } catch (final XmlException exception) 
                    {
                        exception.printStackTrace();
                        throw new ServiceInternalErrorException(exception.getMessage(), exception);
                    }
                } else if( returnValue instanceof byte[])
                {
                    // Byte arrays are written unchanged, matching the octet-stream type set in the
                    // headers.
                    outstream.write((byte[])returnValue);
                } else if( returnValue instanceof InputStream) 
                {
                    // The returned stream is copied to the response; the output stream is left
                    // open here and closed by the producer's finally block.
                    Streams.copy((InputStream)returnValue, outstream, false);
                } else 
                {
                    // Any other non-null result is written as its toString text; null raises an
                    // exception that the producer writes into the body as text.
                    if( returnValue != null ) 
                    {
                        final java.io.Writer writer = new OutputStreamWriter(outstream);
                        writer.write( returnValue.toString() );
                        writer.flush();
                    }
                    else 
                    {
                        throw new ServiceInvalidParametersException("Return value element may not be null");
                    }
                }
                
            } else {

                /*
                 * void return type: write a plain confirmation
                 */
                final java.io.Writer writer = new OutputStreamWriter(outstream);
                // A void method gets the fixed text "done." as its body.
                writer.write("done.");
                writer.flush();
                        
            }
            
        } catch (final IllegalArgumentException exception) {
            // An IllegalArgumentException from serialization becomes an internal error;
            // ServiceExceptions pass through unchanged.
            exception.printStackTrace();
            throw new ServiceInternalErrorException(exception.getMessage(), exception);
            
        } catch (ServiceException exception) {
            
            throw exception;
        }
    }

    /**
     * Converts a request body or multipart part into a value of parameterType: XML-bound types are
     * deserialized from text, InputStream is buffered to a temp file or memory, byte[] is read to
     * end of stream, and any other type goes through StringSerializer.
     */
    protected static Object parseInputStream(InputStream inputStream, 
                                             final long contentLength, 
                                             final String contentType, 
                                             final Class<?> parameterType, 
                                             final Annotation[] parameterAnnotations,
                                             final List<File> tempFiles, 
                                             final String requestLine) throws SerializerException, IOException 
    {

        // if possible, create the xmlSerializer only once, so it can use buffers
        // and reuse them!
        if (xmlSerializer == null) 
        {
            // Creation can fail on parser configuration; the failure surfaces as a
            // SerializerException, which callers turn into 406.
            try {
                
                xmlSerializer = new XmlSerializer();
                
            } catch (final ParserConfigurationException exception) {
                Log.e(LOG_TAG, exception.getMessage());
                throw new SerializerException(exception);
            }
        }

        Object convertedParameter = null;

        // look up the xml root element name of the parameter type
        String xmlRootElement = XmlSerializeHelper.getXmlRootElementName(parameterType, parameterAnnotations);

        // deserialize xml
        if (xmlRootElement != null) 
        {

            String inputString = HttpUtils.convertStreamToString(inputStream);
            
            convertedParameter = xmlSerializer.deserialize(inputString, xmlRootElement, "urn:android.obtazo.com:xsd", parameterType,
                parameterAnnotations,new HashMap<String, String>());
        }
        else if( parameterType.equals(InputStream.class) ) {
            
            OutputStream tempOut = null;
            java.io.File tempFile = null;
            try
            {
                // Buffers into "<dir>/tmp", where dir is the mounted external storage or otherwise
                // the download cache directory; the folder is created when missing.
                String state = Environment.getExternalStorageState();
                File storage = Environment.getExternalStorageDirectory();
                File fallbackStorage = Environment.getDownloadCacheDirectory();
                String storageNeighbourhood = null;
                
                // Check for writable state
                if( Environment.MEDIA_MOUNTED.equals(state) && storage.exists() ) 
                {
                    Log.i(LOG_TAG, "Using external storage for buffering: "+storage.getPath().toString());
                    storageNeighbourhood = storage.getPath();
                }
                else
                { 
                    Log.i(LOG_TAG, "External storage is not mounted or not writable. Using download cache dir for buffering instead: "+fallbackStorage.getPath().toString());
                    storageNeighbourhood = fallbackStorage.getPath();
                }
                
                tempFile = new File(storageNeighbourhood+"/tmp");
                if( !tempFile.exists() ) 
                {
                    tempFile.mkdirs();
                }
                
                tempFile = File.createTempFile("stream", ".tmp", tempFile);
                // deleteOnExit is a second safety net next to deletion on close and the tempFiles
                // list.
                tempFile.deleteOnExit();
                Log.v(LOG_TAG, "Creating temp file: "+tempFile.getPath().toString());
                
                tempOut = new FileOutputStream( tempFile );
                // Registered so invokeServiceMethod deletes the file after the response, even if
                // the service never closes the stream.
                tempFiles.add(tempFile);
                
            } catch (IOException e) {
                // Failure to create the file is not fatal; tempOut stays null and the in-memory
                // path below is used.
                Log.w(LOG_TAG, "No storage available for buffering: "+e.getMessage(), e);
            }
            
            if( tempOut != null ) 
            {
                byte[] buffer = new byte[BUFFER_SIZE];
                long byteCount = 0;
                try {
                    // make data stream copy for later use:
                    long startTime = System.currentTimeMillis();
                    long chkTime = System.currentTimeMillis();
                    long endTime = chkTime;
                    // Copies until read returns 0 or -1, logging progress whenever more than 10
                    // seconds passed since the last log, e.g. a long upload logs about every 10
                    // seconds plus once at the end.
                    for( int count = inputStream.read(buffer); count>0; count = inputStream.read(buffer) )
                    {
                        tempOut.write(buffer, 0, count);
                        byteCount+=count;
                        endTime = System.currentTimeMillis();
                        if( endTime-chkTime > 10000 ) 
                        {
                            Log.i(LOG_TAG, new StringBuffer("Receive input stream: ").append(byteSizeToString(byteCount)).append(" done after ").append(millisecDiffToString(endTime-startTime)).append(" (for \"").append(requestLine).append("\"").toString());
                            chkTime = endTime;
                        }
                    }
                    Log.i(LOG_TAG, new StringBuffer("Receive input stream: ").append(byteSizeToString(byteCount)).append(" done after ").append(millisecDiffToString(endTime-startTime)).append(" (for \"").append(requestLine).append("\"").toString());
                    
                } catch (Exception e) {
                    Log.w(LOG_TAG, String.format("Stream handling failed: %s - %s\n", e.getMessage(), e.getStackTrace().toString()));
                    try {
                        // The temp file stays registered in tempFiles, so it is still deleted
                        // after the response.
                        tempOut.close();
                    } catch (IOException closeException) {
                        Log.w(LOG_TAG, "Unable to close temp file stream: " + closeException.getMessage());
                    }
                    throw new SerializerException("Stream handling failed", e);
                }
                
                tempOut.close();
                // The file is reopened for reading; TempFileInputStream deletes it when the
                // service closes the stream.
                convertedParameter = new TempFileInputStream(tempFile);
            }
            else
            {
                Log.w(LOG_TAG, "Failed to create temp file. Caching in memory instead.");
                // The in-memory path needs a known length that fits an int; an unknown length of
                // -1 fails here.
                if( contentLength < 0 || contentLength > Integer.MAX_VALUE ) 
                {
                    Log.w(LOG_TAG, String.format("Stream handling failed: invalid content length %d\n", contentLength));
                    throw new SerializerException("Stream handling failed: could not read all data");
                }

                // Grow the buffer with the data actually received, up to the announced length
                final ByteArrayOutputStream boundData = new ByteArrayOutputStream((int)Math.min(contentLength, (long)BUFFER_SIZE));
                final byte[] chunk = new byte[BUFFER_SIZE];
                long mark = 0;

                int result = 0;
                while( mark < contentLength ) 
                {
                    // Never reads past the announced length, e.g. with a length of 5000 the second
                    // read asks for at most 904 bytes.
                    result = inputStream.read(chunk, 0, (int)Math.min((long)chunk.length, contentLength-mark));
                    if (result < 0) 
                    {
                        break;
                    }
                    
                    boundData.write(chunk, 0, result);
                    mark += result; 
                }
                
                // A stream that ends early fails, e.g. 800 bytes received for a length of 1000.
                if( contentLength != mark ) 
                {
                    Log.w(LOG_TAG, String.format("Stream handling failed: could not read all data\n"));
                    throw new SerializerException("Stream handling failed: could not read all data");
                }
                
                // Check for unconsumed data
                byte[] buffer = new byte[1024];
                // Extra bytes after the announced length also fail, e.g. 12 bytes sent with a
                // length of 10 leave 2 unread here.
                if( inputStream.read(buffer) > 0 ) 
                {
                    Log.w(LOG_TAG, String.format("Stream handling failed: could not read all data\n"));
                    throw new SerializerException("Stream handling failed: could not read all data");
                }
                
                convertedParameter = new ByteArrayInputStream(boundData.toByteArray());
            }
            
            
        } else if (parameterType.equals(byte[].class)) {
            
            // Reads to end of stream and ignores contentLength.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            
            for( int count = inputStream.read(buffer); count>=0; count = inputStream.read(buffer) )
            {
                data.write(buffer, 0, count);
            }
            convertedParameter = data.toByteArray();
            
        } else {
            // String related deserialization
            convertedParameter = StringSerializer.deserialize(HttpUtils.convertStreamToString(inputStream), parameterType);
        }

        return convertedParameter;
    }

    /**
     * File stream that deletes its backing file when closed, so an upload buffered for a service
     * is removed once the service is done with it.
     */
    public static class TempFileInputStream extends FileInputStream
    {
        /**
         * Cleared only by garbage collection; close deletes the file each time it is called, and
         * delete's return value is ignored.
         */
        File mFile = null;
        
        public TempFileInputStream(File file) throws FileNotFoundException
        {
            super(file);
            mFile = file;
        }

        @Override
        public void close() throws IOException
        {
            super.close();
            if( mFile != null ) 
            {
                try {
                    Log.i(LOG_TAG, "Deleting temp file "+mFile.getPath().toString());
                    mFile.delete();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unable to remote temp file "+mFile.getPath().toString()+": "+e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Name/value pair of one request header, filled for HeaderValue array parameters; the XML
     * annotations let the type be serialized.
     */
    @XmlRootElement(name = HeaderValue.HEADER_VALUE, namespace = "")
    public static class HeaderValue {

        public static final String HEADER_VALUE = "HEADER_VALUE";
        public static final String NAME = "name";
        public static final String VALUE = "value";

        @XmlElement(name = NAME)
        public String name;

        @XmlElement(name = VALUE)
        public String value;
    }

    /**
     * Binary units: KB is 1024 bytes, MB 1024 KB, GB 1024 MB.
     */
    private static final long KB = 1024;
    private static final long MB = 1024 * 1024;
    private static final long GB = 1024 * 1024 * 1024;
    
    /**
     * Formats a byte count for progress logs with one integer-computed decimal, e.g. 5000 gives
     * "5000 bytes" and 12800 gives 12800/1024 = 12 and (12800/102)%10 = 5, so "12.5 kB"; the unit
     * changes at ten of the next size, e.g. 10 MB and up are shown in MB.
     */
    private static String byteSizeToString(long bytes)
    {
        StringBuffer buffer = new StringBuffer();
        if( bytes<10*KB) {
            buffer.append(bytes);
            buffer.append(" bytes");
        } else if( bytes<10*MB ) 
        {
            buffer.append(bytes/KB);
            buffer.append(".");
            buffer.append((bytes/(KB/10))%10);
            buffer.append(" kB");
        } else if( bytes<10*GB ) 
        {
            buffer.append(bytes/MB);
            buffer.append(".");
            buffer.append((bytes/(MB/10))%10);
            buffer.append(" MB");
        } else 
        {
            buffer.append(bytes/GB);
            buffer.append(".");
            buffer.append((bytes/(GB/10))%10);
            buffer.append(" GB");
        } 
        
        return buffer.toString();
    }
    
    private static final long SEC = 1000;
    private static final long MIN = 60*SEC;
    private static final long HOUR = 60*MIN;
    
    /**
     * Formats a duration for progress logs: under 2 s as milliseconds, e.g. "1500 millisec"; under
     * 2 minutes as seconds, e.g. 75300 gives "75.3 sec"; otherwise as hours:minutes:seconds.tenths
     * without padding, e.g. 3723400 gives "1:2:3.4".
     */
    private static String millisecDiffToString(long millisec)
    {
        StringBuffer buffer = new StringBuffer();
        if( millisec<2*SEC) {
            buffer.append(millisec);
            buffer.append(" millisec");
        } else if( millisec<2*MIN ) 
        {
            buffer.append(millisec/SEC);
            buffer.append(".");
            buffer.append((millisec/(SEC/10))%10);
            buffer.append(" sec");
        } else 
        {
            buffer.append(millisec/HOUR);
            buffer.append(":");
            buffer.append((millisec/MIN)%60);
            buffer.append(":");
            buffer.append((millisec/SEC)%60);
            buffer.append(".");
            buffer.append((millisec/(SEC/10))%10);
        } 
        
        return buffer.toString();
    }
}
