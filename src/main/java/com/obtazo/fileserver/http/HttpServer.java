package com.obtazo.fileserver.http;

import android.text.TextUtils;

import com.obtazo.fileserver.http.apt.IServiceGroup;
import com.obtazo.fileserver.http.apt.IServiceRoot;
import com.obtazo.fileserver.http.apt.ServiceHouse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The file server peers send to: the routes of http/apt (info/v1/exchange, filedrop/v1/*), each
 * served by one handler instance. Port and bind address are settings: the system properties
 * fileserver.port (2039 when unset; 0 picks a free port) and fileserver.host (all interfaces when
 * unset). They are read when the server is made, i.e. on the first getInstance() after stop.
 */
public class HttpServer extends NanoHTTPD {
    public static final String SETTING_PORT = "fileserver.port";
    public static final String SETTING_HOST = "fileserver.host";
    public static final int DEFAULT_PORT = 2039;

    private static final Logger log4j = Logger.getLogger(HttpServer.class);
    private static final String CONTENT_LENGTH = "content-length";
    private static volatile HttpServer sInstance;
    /**
     * Body bytes a handler has read of the request being served on this thread.
     */
    private static final ThreadLocal<Long> sBodyRead = new ThreadLocal<>();

    private final int mPort;

    public interface RequestHandler {
        NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session);
    }

    public static HttpServer getInstance() {
        if (sInstance == null) {
            synchronized (HttpServer.class) {
                if (sInstance == null) {
                    sInstance = new HttpServer(System.getProperty(SETTING_HOST),
                            Integer.getInteger(SETTING_PORT, DEFAULT_PORT));
                }
            }
        }
        return sInstance;
    }

    private HttpServer(String host, int port) {
        super(TextUtils.isEmpty(host) ? null : host, port);
        mPort = port;
        try {
            IServiceRoot serviceRoot = (IServiceRoot) Class.forName("com.obtazo.fileserver.http.apt.HttpService$$Group$$Root")
                    .getConstructor().newInstance();
            serviceRoot.loadInto(ServiceHouse.servicesIndex);
            for (Class<? extends IServiceGroup> groupClz : ServiceHouse.servicesIndex.values()) {
                groupClz.getConstructor().newInstance().loadInto(ServiceHouse.servicesMetas);
            }
        } catch (Exception e) {
            log4j.info("load HttpService$$Group$$Root failed" + e.getMessage());
        }
    }

    /**
     * The port peers reach this server on: the listening one once started.
     */
    public int getPort() {
        int port = getListeningPort();
        return port > 0 ? port : mPort;
    }

    /**
     * Stops the server; the next getInstance() makes a new one from the settings.
     */
    @Override
    public void stop() {
        super.stop();
        synchronized (HttpServer.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        sBodyRead.set(0L);
        Response response = dispatchServe(session);
        // A body the handler left unread would be taken for the next request on a kept-alive
        // connection.
        long unread = getContentLength(session) - sBodyRead.get();
        if (unread > 0) {
            try {
                copy(session.getInputStream(), null, unread);
            } catch (IOException e) {
                response.closeConnection(true);
            }
        }
        return response;
    }

    private Response dispatchServe(IHTTPSession session) {
        String uri = session.getUri();
        Class<? extends RequestHandler> serviceClz = TextUtils.isEmpty(uri) ? null : ServiceHouse.servicesMetas.get(uri);
        if (serviceClz == null) {
            return HttpResponse.createResponse(1004, "Function not exist:" + uri);
        }
        RequestHandler service;
        synchronized (ServiceHouse.services) {
            service = ServiceHouse.services.get(serviceClz);
            if (service == null) {
                try {
                    service = serviceClz.getConstructor().newInstance();
                } catch (Exception e) {
                    return HttpResponse.createResponse(1004, "Function not exist:" + uri);
                }
                ServiceHouse.services.put(serviceClz, service);
            }
        }
        return service.onRequest(session);
    }

    private static long getContentLength(IHTTPSession session) {
        String length = session.getHeaders().get(CONTENT_LENGTH);
        try {
            return TextUtils.isEmpty(length) ? 0 : Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The request body as UTF-8 text; "" when there is none or it cannot be read.
     */
    public static String getJsonBody(IHTTPSession session) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            getStreamBody(session, bos);
        } catch (IOException e) {
            log4j.info("read body failed " + e.getMessage());
            return "";
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Copies exactly Content-Length bytes of the request body to out.
     */
    public static void getStreamBody(IHTTPSession session, OutputStream out) throws IOException {
        long length = getContentLength(session);
        Long read = sBodyRead.get();
        long left = length - (read == null ? 0 : read);
        if (left > 0) {
            copy(session.getInputStream(), out, left);
            sBodyRead.set(length);
        }
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long left = length;
        while (left > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                throw new IOException("body ended " + left + " bytes early");
            }
            if (out != null) {
                out.write(buffer, 0, n);
            }
            left -= n;
        }
    }
}
