/*
 * Holds three shared, mutable static maps: group name to group class, path to handler class, and
 * handler class to handler instance.
 */
package com.obtazo.fileserver.http.apt;

import com.obtazo.fileserver.http.HttpServer;

import java.util.HashMap;
import java.util.Map;

public class ServiceHouse {
    public static Map<String, Class<? extends IServiceGroup>> servicesIndex = new HashMap<>();
    public static Map<String, Class<? extends HttpServer.RequestHandler>> servicesMetas = new HashMap<>();
    public static Map<Class, HttpServer.RequestHandler> services = new HashMap<>();
}
