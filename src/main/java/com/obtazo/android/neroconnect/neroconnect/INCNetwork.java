/*
 * A single operation that executes an Apache HttpClient request and returns its response.
 */
package com.obtazo.android.neroconnect.neroconnect;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface INCNetwork {

    public HttpResponse sendRequest(HttpRequestBase httpRequest);
}
