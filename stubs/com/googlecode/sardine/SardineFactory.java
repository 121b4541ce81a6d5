/*
 * Stand-in for the factory of a Sardine fork that no registry serves: a client on a given
 * HttpClient and HttpContext (httpclient 4.5).
 */
package com.googlecode.sardine;

import com.googlecode.sardine.util.SardineException;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

public class SardineFactory {

	public static Sardine begin(HttpClient client, HttpContext context) throws SardineException {
		if (client == null) {
			throw new SardineException("No HTTP client", null);
		}
		return new SardineImpl(client, context);
	}
}
