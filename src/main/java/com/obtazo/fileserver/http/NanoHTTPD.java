package com.obtazo.fileserver.http;

/**
 * The file server's HTTP engine: the served NanoHTTPD 2.3.1 under the name the handlers import,
 * so NanoHTTPD.Response and NanoHTTPD.IHTTPSession are NanoHTTPD's own types.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    public NanoHTTPD(int port) {
        super(port);
    }

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }
}
