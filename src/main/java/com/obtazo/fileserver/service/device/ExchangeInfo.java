/*
 * Handles a peer's device-exchange request: it parses the JSON body as a Device, records it with
 * the device manager, and answers with this device's own description. An empty body, malformed
 * JSON or a device without an id each give code 1003 and no data. Success gives code 0.
 */
package com.obtazo.fileserver.service.device;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.obtazo.common.entity.Device;
import com.obtazo.common.utils.JsonConvert;
import com.obtazo.fileserver.http.HttpResponse;
import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.http.NanoHTTPD;

public class ExchangeInfo implements HttpServer.RequestHandler {

    @Override
    public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
        String jsonBody = HttpServer.getJsonBody(session);
        if (TextUtils.isEmpty(jsonBody)) {
            return HttpResponse.createResponse(1003, "device info error", null);
        }
        Device senderDevice;
        try {
            senderDevice = JsonConvert.fromJson(jsonBody, Device.class);
        } catch (JsonSyntaxException e) {
            return HttpResponse.createResponse(1003, "device info json error", null);
        }
        if (senderDevice == null || senderDevice.getId() == null) {
            return HttpResponse.createResponse(1003, "device info error", null);
        }
        AlbumDeviceManager.getInstance().addDevice(senderDevice);
        return HttpResponse.createResponse(0, null, getSelfDeviceInfo(session));
    }

    private Device getSelfDeviceInfo(NanoHTTPD.IHTTPSession session) {
        String ipFromHeader = getSelfIpFromHeader(session);
        // The Host header holds the address the peer actually reached this server on. Without it,
        // the locally detected address is used.
        if (TextUtils.isEmpty(ipFromHeader)) {
            return AlbumDeviceManager.getInstance().getDeviceSelf();
        } else {
            Device selfDevice = AlbumDeviceManager.getInstance().getDeviceSelfWithoutIp();
            selfDevice.setIp(ipFromHeader);
            return selfDevice;
        }
    }

    // Takes the address part of a "host:port" Host header
    private String getSelfIpFromHeader(NanoHTTPD.IHTTPSession session) {
        String hostName = session.getHeaders().get("host");
        if (!TextUtils.isEmpty(hostName)) {
            String[] host = hostName.split(":");
            if (host != null && host.length == 2) {
                return host[0];
            } else {
                return "";
            }
        }
        return "";
    }
}
