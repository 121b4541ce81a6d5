package com.obtazo.common.http;

/**
 * Outcome of a request at the transport level; what the server answered is in ResponseResult.
 */
public enum NetRequestError {
    Ok,
    ClientNetworkFailed,
    ServerNetworkFailed,
    InvalidParam
}
