/*
 * Static, process-wide maps shared by registry loading and dispatch: group classes by name,
 * handler classes by URI, and handler instances keyed by class.
 */
package com.obtazo.android.kwiksync.http.apt;

import com.obtazo.android.kwiksync.http.RequestHandler;

import java.util.HashMap;
import java.util.Map;

public class WTServiceHouse {
     public static Map<String, Class<? extends IWTServiceGroup>> servicesIndex= new HashMap<>();
     public static Map<String, Class<? extends RequestHandler>> servicesMetas = new HashMap<>();
     public static Map<Class, RequestHandler> services = new HashMap<>();
}
