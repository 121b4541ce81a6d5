package com.obtazo.android.webdavbrowser;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Supplies the HttpClient and HttpContext pair used by one connection.
 */
public interface HttpClientContext {
	
	/**
	 * Getter for the HttpClient-instance for this connection.
	 * @return
	 */
	public HttpClient getHttpClient();

	/**
	 * Getter for the HttpContext-instance for this connection
	 * @return
	 */
	public HttpContext getHttpContext();
}
