package com.obtazo.transfer.httpservice;

import com.google.gson.annotations.SerializedName;

/**
 * The {code, message, result} envelope a peer's file server answers with; code 0 is success.
 */
public class ResponseInfo<T> {
    @SerializedName("code")
    private int code;
    @SerializedName("message")
    private String message;
    @SerializedName("result")
    private T result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }
}
