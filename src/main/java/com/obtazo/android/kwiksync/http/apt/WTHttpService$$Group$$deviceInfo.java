/*
 * Group registry that maps the "/deviceInfo" URI to DeviceInfoService, so dispatchServe can build
 * that handler whenever a request arrives for that path.
 */
package com.obtazo.android.kwiksync.http.apt;

import com.obtazo.android.kwiksync.http.RequestHandler;
import com.obtazo.android.kwiksync.http.service.DeviceInfoService;

import java.util.Map;

public class WTHttpService$$Group$$deviceInfo implements IWTServiceGroup {
    @Override
    public void loadInto(Map<String, Class<? extends RequestHandler>> serviceMetas) {
        serviceMetas.put("/deviceInfo", DeviceInfoService.class);
    }
}
