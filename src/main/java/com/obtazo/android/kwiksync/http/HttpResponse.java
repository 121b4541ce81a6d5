/*
 * Builds NanoHTTPD fixed-length responses that always carry HTTP status 200, with success or
 * failure expressed inside the body. Most factories wrap the outcome in a JSON envelope of code,
 * message and result. One overload serializes a bare object, and another sends raw bytes as a
 * stream.
 */
package com.obtazo.android.kwiksync.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.obtazo.common.http.ContentType;
import com.obtazo.common.utils.JsonConvert;

import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

public class HttpResponse {
    /**
     * The defaults give a success envelope with an empty message and an empty object, so fields a
     * caller leaves unset still serialize.
     */
    @Expose
    public int code = Constants.RESPONSE_CODE_OK;
    @Expose
    public String message = "";
    @Expose
    public Object result = new Object();


    private static Gson GSON_EXPOSE = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();


    public static Response createResponse(int code) {
        return createResponse(code, null, null);
    }

    public static Response createResponse(int code, String message) {
        return createResponse(code, message, null);
    }

    /**
     * Sends the object without the envelope. A primitive int argument resolves to
     * createResponse(int) instead, but a boxed Integer binds T and lands here.
     */
    public static <T> Response createResponse(T result) {
        return newFixedLengthResponse(Response.Status.OK, ContentType.App_Json.getContentType(), JsonConvert.toJson(result));
    }

    public static <T> Response createResponse(int code, String message, T data) {
        HttpResponse resp = new HttpResponse();
        resp.code = code;
        // A null or empty message keeps the default "".
        if (!TextUtils.isEmpty(message)) {
            resp.message = message;
        }

        if (data != null) {
            resp.result = data;
        }

        return newFixedLengthResponse(Response.Status.OK, ContentType.App_Json.getContentType(), JsonConvert.toJson(resp));
    }

    /**
     * data must not be null, because its length is read to set the fixed Content-Length.
     */
    public static Response createResponse(byte[] data) {
        return newFixedLengthResponse(Response.Status.OK, ContentType.App_Stream.getContentType(), new ByteArrayInputStream(data), data.length);
    }

    public Response createResponse() {
        return newFixedLengthResponse(Response.Status.OK, ContentType.App_Json.getContentType(), JsonConvert.toJson(this));
    }

    public Response createResponseExcludeFieldsWithoutExpose() {
        return newFixedLengthResponse(Response.Status.OK, ContentType.App_Json.getContentType(), GSON_EXPOSE.toJson(this));
    }
}
