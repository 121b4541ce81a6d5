/*
 * Adds the single device-exchange path to the route map and points it at the handler that swaps
 * device descriptions with a peer.
 */
package com.obtazo.fileserver.http.apt;

import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.service.device.ExchangeInfo;

import java.util.Map;

public class HttpService$$Group$$info implements IServiceGroup {
    public HttpService$$Group$$info() {
    }

    @Override
    public void loadInto(Map<String, Class<? extends HttpServer.RequestHandler>> routes) {
        routes.put("/info/v1/exchange", ExchangeInfo.class);
    }
}
