/*
 * Immutable carrier for a result code with an optional message and optional raw JSON text; the
 * shorter constructors chain to the full one and leave the omitted parts null.
 */
package com.obtazo.common.http;

public class ResponseResult {

    public final int mCode;
    public final String mMsg;
    public final String mJsonResult;

    public ResponseResult(int iCode) {
        this(iCode, null);
    }

    public ResponseResult(int iCode, String sMsg) {
        this(iCode, sMsg, null);
    }

    public ResponseResult(int iCode, String sMsg, String sJsonResult) {
        mCode = iCode;
        mMsg = sMsg;
        mJsonResult = sJsonResult;
    }
}
