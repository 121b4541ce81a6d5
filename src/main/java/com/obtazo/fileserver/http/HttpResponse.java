/*
 * Wraps every route's reply in a JSON object of code, message and result, sent as a fixed-length
 * HTTP 200 with the JSON content type. Callers signal failure through code, never through the HTTP
 * status.
 */
package com.obtazo.fileserver.http;

import android.text.TextUtils;

import com.obtazo.common.http.ContentType;
import com.obtazo.common.utils.JsonConvert;

/**
 * The JSON envelope every route answers with: {code, message, result}, always with HTTP 200.
 */
public class HttpResponse {
    public int code = 0;
    public String message = "";
    public Object result = new Object();

    public static NanoHTTPD.Response createResponse(int code, String message) {
        return createResponse(code, message, null);
    }

    public static <T> NanoHTTPD.Response createResponse(int code, String message, T data) {
        HttpResponse resp = new HttpResponse();
        resp.code = code;
        // A null or empty message keeps "", and null data keeps the placeholder Object, so both
        // fields are always set.
        if (!TextUtils.isEmpty(message)) {
            resp.message = message;
        }
        if (data != null) {
            resp.result = data;
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                ContentType.App_Json.getContentType(), JsonConvert.toJson(resp));
    }
}
