/*
 * A checked exception for transfer failures. It carries an integer error code and, optionally, a
 * wrapped IOException or another exception, each kept in its own field and read back through its
 * getter rather than stored as the standard cause.
 */
package com.obtazo.transfer;

import java.io.IOException;

public class WifiTransferException extends Exception {

    public static final int ErrorOK = 0;
    public static final int ErrorConnectFailed = 1;
    public static final int ErrorNotAuthentication = 105;
    public static final int ErrorQRCodeExpired = 101;
    public static final int ErrorNoNetwork = 1000;

    private int mErrorCode;
    private IOException mException;
    private Exception mInnerException;

    public WifiTransferException(String detailMessage) {
        super(detailMessage);
    }

    public WifiTransferException(int errorCode, String detailMessage) {
        super(detailMessage);
        mErrorCode = errorCode;
    }

    public WifiTransferException(int errorCode, String detailMessage, Exception innerExcepetion) {
        super(detailMessage);
        mErrorCode = errorCode;
        mInnerException = innerExcepetion;
    }

    public WifiTransferException(int errorCode) {
        super("");
        mErrorCode = errorCode;
    }

    /**
     * This constructor and the message-only one leave the code at 0, which equals ErrorOK. Here
     * the IOException's toString() becomes the message.
     */
    public WifiTransferException(IOException e) {
        super(e.toString());
        mException = e;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public IOException getOriginalException() {
        return mException;
    }

    public Exception getInnerException() {
        return mInnerException;
    }

}
