/*
 * Contract for the root registry that adds group-name-to-group-class entries into the given map.
 */
package com.obtazo.android.kwiksync.http.apt;

import java.util.Map;

public interface IWTServiceRoot {
    void loadInto(Map<String, Class<? extends IWTServiceGroup>> serviceMetas);
}
