/*
 * A Retrofit callback that unwraps a ResponseInfo envelope into two typed hooks. Only an OK
 * envelope reaches onResponse with its result. A non-OK code, a missing body or a network error
 * reaches onFailure instead, the last two as ErrorConnectFailed.
 */
package com.obtazo.transfer.httpservice;

import com.obtazo.transfer.WifiTransferException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AsyncCallback<T> implements Callback<ResponseInfo<T>> {

    @Override
    public void onResponse(Call call, Response response) {
        // Unchecked cast from the raw Response; body() is null for non-2xx statuses, giving
        // ErrorConnectFailed.
        ResponseInfo<T> responseInfo = (ResponseInfo<T>)response.body();
        if  (responseInfo != null && responseInfo.getCode() != WifiTransferException.ErrorOK) {
            onFailure(new WifiTransferException(responseInfo.getCode(), responseInfo.getMessage()));
            return;
        } else if (responseInfo == null) {
            onFailure(new WifiTransferException(WifiTransferException.ErrorConnectFailed, ""));
            return;
        }
        onResponse(responseInfo.getResult());
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        onFailure(new WifiTransferException(WifiTransferException.ErrorConnectFailed, t.getMessage()));
    }

    public abstract void onResponse(T info);

    public abstract void onFailure(WifiTransferException ex);
}
