/*
 * Turns the method of each incoming request into a request object for the HTTP server. A method is
 * refused unless it is in the getMethodNames list, which joins the plain methods with those
 * WebDAVService reports. Accepted methods found in ENTITY_ENCLOSING_METHODS get a request that can
 * hold a body; the rest get a plain request.
 */
package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

/**
 * Makes the request objects of the server's connections: the plain HTTP methods plus the WebDAV
 * ones that WebDAVService handles. Methods that carry a body get an entity enclosing request, so
 * that the service handlers can read it.
 */
public class NeroConnectHttpRequestFactory implements HttpRequestFactory {

	private static final String[] PLAIN_METHODS = { "GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS" };

	private static final String[] ENTITY_ENCLOSING_METHODS = { "PUT", "POST", "PROPFIND", "PROPPATCH", "LOCK",
			"UNLOCK", "SEARCH", "BCOPY", "BDELETE", "BMOVE", "BPROPFIND", "BPROPPATCH" };

	/**
	 * Built on first use and then reused; getMethodNames is synchronized, so it is read and set
	 * only under the class lock.
	 */
	private static String[] sMethodNames;

	/**
	 * @return the names of all methods the server accepts
	 */
	public static synchronized String[] getMethodNames() {
		if (sMethodNames == null) {
			// The linked set drops any name WebDAVService repeats and keeps first-seen order.
			Set<String> names = new LinkedHashSet<String>();
			for (String name : PLAIN_METHODS) {
				names.add(name);
			}
			for (String name : WebDAVService.getHttpMethodNames()) {
				names.add(name);
			}
			sMethodNames = names.toArray(new String[names.size()]);
		}
		return sMethodNames;
	}

	public static boolean isOneOf(final String[] methods, final String method) {
		for (String name : methods) {
			// Case is ignored; a null method matches nothing, so the result is false.
			if (name.equalsIgnoreCase(method)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public HttpRequest newHttpRequest(final RequestLine requestline) throws MethodNotSupportedException {
		if (requestline == null) {
			throw new IllegalArgumentException("Request line may not be null");
		}
		// Locale.ENGLISH makes upper-casing the same under any device locale, so "propfind"
		// becomes "PROPFIND".
		String method = requestline.getMethod().toUpperCase(Locale.ENGLISH);
		if (!isOneOf(getMethodNames(), method)) {
			throw new MethodNotSupportedException(method + " method not supported");
		}
		if (isOneOf(ENTITY_ENCLOSING_METHODS, method)) {
			// The request keeps the original request line, so its method keeps the client's case.
			return new BasicHttpEntityEnclosingRequest(requestline);
		}
		return new BasicHttpRequest(requestline);
	}

	@Override
	public HttpRequest newHttpRequest(final String method, final String uri) throws MethodNotSupportedException {
		String name = method.toUpperCase(Locale.ENGLISH);
		if (!isOneOf(getMethodNames(), name)) {
			throw new MethodNotSupportedException(name + " method not supported");
		}
		if (isOneOf(ENTITY_ENCLOSING_METHODS, name)) {
			// Unlike the other overload, this request is built from the upper-cased name.
			return new BasicHttpEntityEnclosingRequest(name, uri);
		}
		return new BasicHttpRequest(name, uri);
	}
}
