/*
 * Runs the RPC dispatcher in-process. The constructor registers the given services with a
 * ServiceManager and wraps it in a ServiceResponseHandler whose activity registrar ignores every
 * call. get and post build Apache HttpCore requests with a Host header, and call passes each one
 * to the handler with a fresh 200 response. It then collects the status, content type and body
 * into a Reply. The static helpers body and method build a request body and find the service
 * method it is meant for.
 */
package com.obtazo.android.neroconnect.services;

import android.content.Context;

import com.obtazo.android.webservice.RegisteredService;
import com.obtazo.android.webservice.ServiceActivityRegistrar;
import com.obtazo.android.webservice.ServiceManager;
import com.obtazo.android.webservice.ServiceResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;

import com.obtazo.android.serializer.FastXmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/** Test helper: calls registered services through the RPC dispatcher, as the HTTP server does. */
public final class Rpc {
    /**
     * status is 0 until call sets it. body stays empty when there is no entity or the handler
     * failed with an HttpResponseException. header returns null for a header that is absent.
     */
    public static final class Reply {
        public int status;
        public byte[] body = new byte[0];
        /** The Content-Type of the reply body. */
        public String contentType;
        public HttpResponse response;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            Header h = response == null ? null : response.getFirstHeader(name);
            return h == null ? null : h.getValue();
        }
    }

    private final ServiceResponseHandler mHandler;

    /**
     * The XML body of a BODY parameter, written by the project's own serializer with the root
     * element and annotations that the service method declares for that parameter.
     */
    public static byte[] body(Method method, int parameter, String root, Object value) throws Exception {
        // parameter is a zero-based index into the method's parameters, and both the annotations
        // and the declared type are taken at that index.
        Annotation[] annotations = method.getParameterAnnotations()[parameter];
        StringWriter writer = new StringWriter();
        FastXmlSerializer.serialize(writer, root, "urn:android.obtazo.com:xsd", value, method.getParameterTypes()[parameter], annotations);
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The first public method of that name. */
    public static Method method(Class<?> service, String name) {
        for (Method m : service.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }

    public Rpc(Context context, RegisteredService... services) {
        ServiceManager manager = new ServiceManager(context);
        for (RegisteredService service : services) {
            manager.registerService(service);
        }
        // Both methods of the activity registrar do nothing, so activity registrations from the
        // dispatcher are ignored.
        mHandler = new ServiceResponseHandler(manager, new ServiceActivityRegistrar() {
            public void registerActivity(String type) {}

            public void unregisterActivity(String type) {}
        });
    }

    public Reply get(String uri) throws Exception {
        // The fixed Host value is the one post sends too.
        return get(uri, "127.0.0.1:8044");
    }

    public Reply get(String uri, String host) throws Exception {
        BasicHttpRequest request = new BasicHttpRequest("GET", uri);
        request.addHeader("Host", host);
        return call(request);
    }

    public Reply post(String uri, byte[] body, String contentType) throws Exception {
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", uri);
        request.addHeader("Host", "127.0.0.1:8044");
        // A null body becomes an empty entity, so Content-Length is 0.
        ByteArrayEntity entity = new ByteArrayEntity(body == null ? new byte[0] : body);
        request.setEntity(entity);
        // The header carries the entity's byte length, set on the request itself alongside the
        // entity.
        request.addHeader("Content-Length", String.valueOf(entity.getContentLength()));
        // The content type is set on both the entity and the request headers, so it appears in
        // either place the handler may look.
        if (contentType != null) {
            entity.setContentType(contentType);
            request.addHeader("Content-Type", contentType);
        }
        return call(request);
    }

    private Reply call(HttpRequest request) throws Exception {
        Reply reply = new Reply();
        // The response starts as 200 OK, and the handler may change its status and set an entity.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        reply.response = response;
        try {
            mHandler.response(request, response, new BasicHttpContext());
        } catch (HttpException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof HttpResponseException)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                throw e;
            }
            reply.status = ((HttpResponseException) cause).getStatusCode();
            return reply;
        }
        // Read after the handler returns, so any status it set is the one reported.
        reply.status = response.getStatusLine().getStatusCode();
        if (response.getEntity() != null) {
            Header type = response.getEntity().getContentType();
            reply.contentType = type == null ? null : type.getValue();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // writeTo copies the entity's bytes into memory, so the body is read here rather than
            // later.
            response.getEntity().writeTo(out);
            reply.body = out.toByteArray();
        }
        return reply;
    }
}
