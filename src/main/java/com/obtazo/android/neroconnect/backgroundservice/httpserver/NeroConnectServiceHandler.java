/*
 * Answers a GET to /info.svc/Ping with 200 and no body, returning true so the dispatcher stops
 * there. Any other request, or a URI that does not parse, returns false so that the next handler
 * can try. Unlike the file and web handlers, a malformed URI here does not produce 400.
 */
package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.protocol.HttpContext;

public class NeroConnectServiceHandler {

	private static final String PING_CMD_PATH = "/info.svc/Ping";
	WeakReference<Context> mContext;

	public NeroConnectServiceHandler(Context context) {
		this.mContext = new WeakReference<Context>(context);
	}

	public boolean response(HttpRequest request, HttpResponse response, HttpContext context)
			throws HttpResponseException, MethodNotSupportedException {
		URI requestUri;
		try {
			requestUri = new URI(request.getRequestLine().getUri());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		}
		String path = requestUri.getPath();
		// The path match is exact and case-sensitive, and any query string is ignored because only
		// the path is compared.
		if ("GET".equals(request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH))
				&& PING_CMD_PATH.equals(path)) {
			response.setStatusCode(HttpStatus.SC_OK);
			response.setEntity(null);
			return true;
		}

		return false;
	}
}
