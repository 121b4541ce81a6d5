/*
 * Builds one serialized registrar reply up front and answers every request with it, whatever the
 * method or path. Each reply is a 200 text/xml body, and "METHOD path" is recorded in paths. The
 * reply lists a single online cloud-storage device with one DAV service at url "/dav" and one
 * route, davRoute, with hop count 1. From these, ConnectionServiceTest expects the service to
 * reach the DAV server's "/dav" folder.
 */
package com.obtazo.android.webdavbrowser;

import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroData;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDeviceSpec;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroResponseDefault;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroRoute;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroServiceSpec;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroUst;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A registrar on 127.0.0.1 that logs in user "tester", accepts the device and lists one cloud
 * storage device whose dav.svc is routed to the given WebDAV URL.
 */
public class FakeRegistrar {

    final HttpServer server;
    /**
     * A copy-on-write list, because the server thread adds entries while the test thread reads
     * them.
     */
    public final List<String> paths = new CopyOnWriteArrayList<>();

    public FakeRegistrar(String davRoute) throws Exception {
        MyNeroResponseDefault answer = new MyNeroResponseDefault();
        answer.status = "OK";
        answer.data = new MyNeroData();
        answer.data.nickname = "tester";
        answer.data.expire = 60;
        answer.data.ust1 = new MyNeroUst();
        answer.data.ust1.token = "u1";
        answer.data.ust2 = new MyNeroUst();
        answer.data.ust2.token = "u2";
        MyNeroDeviceSpec cloud = new MyNeroDeviceSpec();
        cloud.id = ConnectionService.DEVID_CLOUDSTORAGE;
        cloud.name = "Cloud";
        cloud.status = "online";
        cloud.deviceType = ConnectionService.DEVICE_TYPE_CLOUDSERVICE;
        MyNeroServiceSpec dav = new MyNeroServiceSpec();
        dav.serviceType = ConnectionService.SERVICE_TYPE_DAV;
        dav.protocol = "http";
        dav.url = "/dav";
        cloud.services = new ArrayList<>();
        cloud.services.add(dav);
        MyNeroRoute route = new MyNeroRoute();
        route.uri = davRoute;
        route.hopCount = 1;
        cloud.routes = new ArrayList<>();
        cloud.routes.add(route);
        answer.data.devSpecs = new MyNeroDeviceSpec[] {cloud};
        StringWriter writer = new StringWriter();
        // Serialized once with NCUtils.serialize, so each request gets the same bytes.
        NCUtils.serialize(answer, writer);
        final byte[] body = writer.toString().getBytes(StandardCharsets.UTF_8);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            // The request body is drained before replying.
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().add("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    /**
     * Reads the bound port, since the server is created with port 0.
     */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
