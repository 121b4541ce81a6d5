/*
 * Contract for a group that fills a request-path-to-handler-class map.
 */
package com.obtazo.fileserver.http.apt;

import com.obtazo.fileserver.http.HttpServer;

import java.util.Map;

public interface IServiceGroup {
    void loadInto(Map<String, Class<? extends HttpServer.RequestHandler>> routes);
}
