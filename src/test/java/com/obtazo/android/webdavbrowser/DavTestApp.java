package com.obtazo.android.webdavbrowser;

import android.app.Application;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/** Test application that hands the WebDAV browser its shared HTTP client and context. */
public class DavTestApp extends Application implements HttpClientContext {

    private final HttpClient client = HttpClientBuilder.create()
            .setConnectionManager(new PoolingHttpClientConnectionManager()).build();
    private final HttpContext context = new BasicHttpContext();

    @Override
    public HttpClient getHttpClient() {
        return client;
    }

    @Override
    public HttpContext getHttpContext() {
        return context;
    }
}
