package com.obtazo.common.http;

/**
 * mServerResponse holds the envelope the server sent; it is null unless mNetErrorCode is Ok.
 */
public class NetRequestResult {
    public NetRequestError mNetErrorCode;
    public ResponseResult mServerResponse;

    public NetRequestResult(NetRequestError netErrorCode, ResponseResult serverResponse) {
        mNetErrorCode = netErrorCode;
        mServerResponse = serverResponse;
    }
}
