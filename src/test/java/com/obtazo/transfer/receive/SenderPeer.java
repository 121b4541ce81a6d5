/*
 * A NanoHTTPD server on a free loopback port, started in the constructor, that acts as the sending
 * phone: each request's URI and JSON body are added to mRequests under a lock, and every request
 * gets a code-0 JSON reply.
 */
package com.obtazo.transfer.receive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * A sending phone's file server on 127.0.0.1: records the requests it gets and answers each with
 * code 0.
 */
class SenderPeer extends NanoHTTPD {
    final List<String> mRequests = new ArrayList<>();

    SenderPeer() throws Exception {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> body = new HashMap<>();
        try {
            session.parseBody(body);
        } catch (Exception e) {
            // An unparsable body is recorded as unreadable, so the request is still counted.
            body.put("postData", "unreadable");
        }
        synchronized (mRequests) {
            mRequests.add(session.getUri() + " " + body.get("postData"));
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":0,\"message\":\"\",\"result\":{}}");
    }
}
