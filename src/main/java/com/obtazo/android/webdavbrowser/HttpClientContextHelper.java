/*
 * Owns the one pooled HttpClient and the HttpContext that the WebDAV browser's requests share, and
 * exposes both through HttpClientContext. Both getters return null until onCreate runs.
 * onTerminate closes and clears the client but keeps the context.
 */
package com.obtazo.android.webdavbrowser;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * Holds the one HttpClient and HttpContext that the WebDAV browser's connections share; made in
 * onCreate and closed in onTerminate of the application.
 */
public class HttpClientContextHelper implements HttpClientContext {
    private CloseableHttpClient mHttpClient;
    private HttpContext mHttpContext;

    public void onCreate(Context context) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // The pool allows 20 connections in all and 10 per route. Two hosts can therefore each use
        // their full share at once, while a third host waits for a free connection.
        connectionManager.setMaxTotal(20);
        connectionManager.setDefaultMaxPerRoute(10);
        mHttpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
        mHttpContext = new BasicHttpContext();
    }

    public void onTerminate() {
        // The null check turns a second onTerminate, or one called before onCreate, into a no-op.
        if (mHttpClient != null) {
            try {
                mHttpClient.close();
            } catch (IOException e) {
                // A failed close is only printed, and the field is still cleared below.
                e.printStackTrace();
            }
            mHttpClient = null;
        }
    }

    @Override
    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    @Override
    public HttpContext getHttpContext() {
        return mHttpContext;
    }
}
