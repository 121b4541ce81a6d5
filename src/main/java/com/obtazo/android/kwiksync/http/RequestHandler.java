/*
 * Contract for code that turns one NanoHTTPD session into the Response to send.
 */
package com.obtazo.android.kwiksync.http;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public interface RequestHandler {
    public Response onRequest(IHTTPSession session);
}
