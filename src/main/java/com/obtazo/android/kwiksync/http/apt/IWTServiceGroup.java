/*
 * Contract for a group registry that adds URI-to-handler-class entries into the given map.
 */
package com.obtazo.android.kwiksync.http.apt;

import com.obtazo.android.kwiksync.http.RequestHandler;

import java.util.Map;

public interface IWTServiceGroup {
    void loadInto(Map<String, Class<? extends RequestHandler>> serviceMetas);
}
