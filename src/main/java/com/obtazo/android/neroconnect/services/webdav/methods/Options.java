/*
 * Fills four StringBuilders supplied by the caller with the values of an OPTIONS reply. These are
 * a server name, the current date, and the comma-joined request method names from
 * NeroConnectHttpRequestFactory, which go into both allow and publicString.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.backgroundservice.httpserver.NeroConnectHttpRequestFactory;

import java.util.Date;

import org.apache.http.client.HttpResponseException;

public class Options {
	
	public static void httpMethod(String urlPrefix, StringBuilder server, StringBuilder allow, StringBuilder publicString, StringBuilder date) throws HttpResponseException {
		try {
			StringBuilder methods = new StringBuilder();
			for (String curName : NeroConnectHttpRequestFactory.getMethodNames()) {
				// A comma goes before every name except the first, so the names "GET" and "PUT"
				// give "GET,PUT".
				if (methods.length() > 0) {
					methods.append(",");
				}
				methods.append(curName);
			}

			// The builders act as output parameters, so any earlier content is cleared before
			// appending.
			if (server.length() > 0) {
				server.delete(0, server.length());
			}
			if (allow.length() > 0) {
				allow.delete(0, allow.length());
			}
			if (publicString.length() > 0) {
				publicString.delete(0, publicString.length());
			}
			if (date.length() > 0) {
				date.delete(0, date.length());
			}
			server.append("NeroConnect 0.0");
			allow.append(methods);
			publicString.append(methods);
			date.append((new Date()).toGMTString());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new HttpResponseException(500, e.getLocalizedMessage());
		}

	}
}
