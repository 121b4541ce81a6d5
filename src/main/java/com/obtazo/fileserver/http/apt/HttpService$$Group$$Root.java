/*
 * Registers each route group's name with the class that holds that group's path-to-handler
 * entries.
 */
package com.obtazo.fileserver.http.apt;

import java.util.Map;

public class HttpService$$Group$$Root implements IServiceRoot {
    @Override
    public void loadInto(Map<String, Class<? extends IServiceGroup>> routes) {
        routes.put("filedrop", HttpService$$Group$$filedrop.class);
        routes.put("info", HttpService$$Group$$info.class);
    }
}
