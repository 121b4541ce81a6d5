/*
 * Both public overloads check their arguments, build an OkHttp body and hand it to execute.
 * execute parses the URL, adds the headers and repeats the call only when it throws IOException. A
 * non-success answer or a body that is not a JSON object ends the call at once with
 * ServerNetworkFailed. One shared client with 60-second timeouts serves every request.
 */
package com.obtazo.common.http;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking POST requests whose answer is the {code, message, result} envelope. Run them off the
 * main thread.
 */
public class NetRequestUtil {
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Posts a text body. retryTimes is the number of attempts made while the connection fails;
     * isHttps and isUpload are taken for the callers' form, the URL's scheme decides.
     */
    public static NetRequestResult executePostRequest(String url, Map<String, String> headers, String body,
                                                      ContentType contentType, int retryTimes,
                                                      boolean isHttps, boolean isUpload) {
        // A null content type returns InvalidParam without any request. A null body is sent as an
        // empty string.
        if (contentType == null) {
            return new NetRequestResult(NetRequestError.InvalidParam, null);
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse(contentType.getContentType()),
                body == null ? "" : body);
        return execute(url, headers, requestBody, retryTimes);
    }

    /**
     * Posts length bytes of data from offset as a stream.
     */
    public static NetRequestResult executePostRequest(String url, Map<String, String> headers, byte[] data,
                                                      int offset, int length, int retryTimes,
                                                      boolean isHttps, boolean isUpload) {
        // With data of length 10, offset 4 and length 6 pass (4 + 6 = 10), while length 7 returns
        // InvalidParam.
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            return new NetRequestResult(NetRequestError.InvalidParam, null);
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse(ContentType.App_Stream.getContentType()),
                data, offset, length);
        return execute(url, headers, requestBody, retryTimes);
    }

    private static NetRequestResult execute(String url, Map<String, String> headers, RequestBody body, int retryTimes) {
        // An empty URL, or one HttpUrl cannot parse (such as one without an http or https scheme),
        // gives InvalidParam.
        HttpUrl httpUrl = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return new NetRequestResult(NetRequestError.InvalidParam, null);
        }
        Request.Builder builder = new Request.Builder().url(httpUrl).post(body);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Entries with a null key or value are skipped. header() replaces an earlier value
                // of the same name.
                if (header.getKey() != null && header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        Request request = builder.build();
        // A retryTimes of 0 or less still makes one attempt; 3 makes at most three.
        int attempts = Math.max(1, retryTimes);
        for (int i = 0; i < attempts; i++) {
            // try-with-resources closes each attempt's response, including on the early returns.
            try (Response response = sClient.newCall(request).execute()) {
                // An HTTP error status returns at once; only thrown IOExceptions lead to another
                // attempt.
                if (!response.isSuccessful() || response.body() == null) {
                    return new NetRequestResult(NetRequestError.ServerNetworkFailed, null);
                }
                // The whole body is read into memory. An IOException while reading counts as a
                // failed attempt and is retried.
                return toResult(response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after every attempt threw.
        return new NetRequestResult(NetRequestError.ClientNetworkFailed, null);
    }

    private static NetRequestResult toResult(String text) {
        try {
            JSONObject envelope = new JSONObject(text);
            Object result = envelope.opt("result");
            // A missing or JSON-null result gives null. Any other value is passed on as text, for
            // example an object as its JSON or 5 as "5".
            String jsonResult = result == null || result == JSONObject.NULL ? null : result.toString();
            // A missing code becomes -1 and a missing message becomes null.
            return new NetRequestResult(NetRequestError.Ok, new ResponseResult(envelope.optInt("code", -1),
                    envelope.optString("message", null), jsonResult));
        } catch (JSONException e) {
            // A body that is not a JSON object is reported like an HTTP error.
            return new NetRequestResult(NetRequestError.ServerNetworkFailed, null);
        }
    }
}
