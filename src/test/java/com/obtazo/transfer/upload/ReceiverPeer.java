package com.obtazo.transfer.upload;

import com.obtazo.common.http.NetRequestUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

/**
 * A receiving phone on 127.0.0.1 that takes every request, and whose user cancels once the first
 * chunk has come: it then tells the sender's server to end the task, as its cancelReceive does.
 */
class ReceiverPeer extends NanoHTTPD {
    final AtomicInteger mChunks = new AtomicInteger();
    private final String mSenderBase;

    ReceiverPeer(int senderPort) throws Exception {
        super("127.0.0.1", 0);
        mSenderBase = "http://127.0.0.1:" + senderPort;
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
        }
        if (session.getUri().equals("/filedrop/v1/upload") && mChunks.incrementAndGet() == 1) {
            String task = session.getHeaders().get("x-task-id");
            NetRequestUtil.executePostRequest(mSenderBase + "/filedrop/v1/end", null,
                    "{\"task_id\":\"" + task + "\",\"reason\":\"cancelled\"}", com.obtazo.common.http.ContentType.App_Json, 1, false, false);
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":0,\"message\":\"\",\"result\":{}}");
    }
}
