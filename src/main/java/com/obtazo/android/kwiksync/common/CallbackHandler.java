/*
 * Uploads one block of a local file to a remote URL with an HTTP PUT through OkHttp and reports
 * the outcome as an HttpResult. Headers come from a string that CommonUtility.getHeaders parses
 * into a map. Content-Type taken from that map sets the body media type. The caller chooses the
 * byte offset and the block size limit. An empty remote URL makes no request and only reports the
 * file size.
 */
package com.obtazo.android.kwiksync.common;

import com.obtazo.android.kwiksync.nativeLayer.model.HttpResult;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.Logger;

public class CallbackHandler {

    private static Logger Log4j = Logger.getLogger(CallbackHandler.class);
    /**
     * Shared default client with 15 second connect, read and write timeouts, used when upload
     * receives a null client.
     */
    private static final OkHttpClient mClient;

    static {
        mClient = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    private static Request buildPutRequest(String url, Headers headers, RequestBody body) {
        return new Request.Builder()
                .headers(headers)
                .url(url)
                .put(body).build();
    }

    /**
     * The result starts as 400 with an empty body and is returned unchanged when no request is
     * made, for example when offset is at or past the end of the file.
     */
    public static HttpResult upload(OkHttpClient client, String remoteUrl, String headers, String localFilePath, long offset, long maxBytes) {
        HttpResult result = new HttpResult(HttpURLConnection.HTTP_BAD_REQUEST, "");
        OkHttpClient httpClient = client == null ? mClient : client;

        Map<String, String> map = CommonUtility.getHeaders(headers);
        String contentType = "application/octet-stream";
        // A Content-Type header overrides the octet-stream default and still goes out in the
        // header list.
        if (map.containsKey("Content-Type")) {
            contentType = map.get("Content-Type");
        }

        Headers.Builder builder = new Headers.Builder();
        if (!map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                System.out.println("Key = " + entry.getKey());
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        File file = new File(localFilePath);
        if (!file.exists())
            return new HttpResult(HttpURLConnection.HTTP_NOT_FOUND, "");

        long fileLength = file.length();

        // An empty URL is a size query: it returns 200 with the file length and sends nothing.
        if (remoteUrl.isEmpty())
            return HttpResult.createGetFileSizeResult(HttpURLConnection.HTTP_OK, fileLength);

        // Sends a block when offset lies inside the file, or when an empty file is sent with
        // maxBytes 0. For example, length 10, offset 4 and maxBytes 3 give len 6 and a block of 3
        // bytes. An empty file with nonzero maxBytes skips the request and stays at 400.
        if (offset < fileLength || (fileLength == 0 && maxBytes == 0)) {
            long len = fileLength - offset;
            int nextBlockSize = (int) (len < maxBytes ? len : maxBytes);

            RequestBody requestBody;
            // A zero-length file is sent as an empty PUT body so the remote file still gets
            // created.
            if (fileLength == 0) {
                requestBody = RequestBody.create(MediaType.parse(contentType), new byte[]{});

                Request request = buildPutRequest(remoteUrl, builder.build(), requestBody);

                try {
                    Response response = httpClient.newCall(request).execute();
                    result.HttpStatusCode = response.code();
                    result.ResponseBody = Objects.requireNonNull(response.body()).string();
                    if (!result.isSuccessful()) {
                        Log4j.debug(String.format(Locale.getDefault(), "upload file %s failed with error %d", localFilePath, result.HttpStatusCode));
                    }
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result.HttpStatusCode = -1;
                    result.ResponseBody = e.getMessage();
                }
            } else {
                // Reads nextBlockSize bytes starting at offset; a null block is sent as an empty
                // body.
                byte[] block = FileUtility.getBlock(offset, file, nextBlockSize);
                requestBody = RequestBody.create(MediaType.parse(contentType), ((block == null) ? new byte[]{} : block));

                Request request = buildPutRequest(remoteUrl, builder.build(), requestBody);

                try {
                    Response response = httpClient.newCall(request).execute();
                    result.HttpStatusCode = response.code();
                    result.ResponseBody = Objects.requireNonNull(response.body()).string();
                    if (!result.isSuccessful()) {
                        Log4j.debug(String.format(Locale.getDefault(), "upload file %s failed with error %d", localFilePath, result.HttpStatusCode));
                    }
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result.HttpStatusCode = -1;
                    result.ResponseBody = e.getMessage();
                }
            }
        }

        return result;
    }

}
