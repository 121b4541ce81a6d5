package com.obtazo.common.http;

/**
 * Body types the transfer client and the file servers send.
 */
public enum ContentType {
    App_Json("application/json; charset=utf-8"),
    App_Stream("application/octet-stream");

    private final String mContentType;

    ContentType(String contentType) {
        mContentType = contentType;
    }

    public String getContentType() {
        return mContentType;
    }
}
