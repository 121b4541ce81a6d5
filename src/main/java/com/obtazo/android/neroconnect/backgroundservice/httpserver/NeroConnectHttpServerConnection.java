package com.obtazo.android.neroconnect.backgroundservice.httpserver;

import org.apache.http.HttpRequestFactory;
import org.apache.http.impl.DefaultHttpServerConnection;

/**
 * Server side of one HTTP connection that parses the WebDAV methods as well.
 */
@SuppressWarnings("deprecation")
public class NeroConnectHttpServerConnection extends DefaultHttpServerConnection {

	@Override
	protected HttpRequestFactory createHttpRequestFactory() {
		return new NeroConnectHttpRequestFactory();
	}
}
