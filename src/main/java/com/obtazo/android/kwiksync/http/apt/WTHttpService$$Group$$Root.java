/*
 * The root registry that WTHttpServer loads by name; it registers only the "deviceInfo" group
 * class.
 */
package com.obtazo.android.kwiksync.http.apt;

import java.util.Map;

public class WTHttpService$$Group$$Root implements IWTServiceRoot {
    @Override
    public void loadInto(Map<String, Class<? extends IWTServiceGroup>> serviceMetas) {
        serviceMetas.put("deviceInfo", WTHttpService$$Group$$deviceInfo.class);
    }
}
