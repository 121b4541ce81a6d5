/*
 * Base for Retrofit clients that unwraps ResponseInfo envelopes into their result or a
 * WifiTransferException. Both get methods throw with the server's code and message when the code
 * is not ErrorOK, and throw ErrorConnectFailed with an empty message when the body is missing. The
 * Call form also maps an I/O failure to ErrorConnectFailed. A static header map is built once when
 * the class loads and is sent by subclasses with each request.
 */
package com.obtazo.transfer.httpservice;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.encrypt.EncryptHelper;
import com.obtazo.transfer.WifiTransferException;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AbstractRetrofitService {
    private Logger Log4j = Logger.getLogger(AbstractRetrofitService.class);

    public static HashMap<String ,String> DefaultHeader;

    static  {
        DefaultHeader = new HashMap<String ,String>();

        // Runs once at class load, so BaseApplication must already have an instance; the token
        // then stays fixed for the process.
        DefaultHeader.put("Authorization", "Bearer " + EncryptHelper.encrypt(BaseApplication.getInstance().getPhoneIdentity()));
    }

    protected <T> T get(Call<ResponseInfo<T>> call) throws WifiTransferException {
        try {
            // execute() blocks until the response arrives, so this must not run on the main
            // thread.
            Response<ResponseInfo<T>> httpResponse = call.execute();
            ResponseInfo<T> responseInfo = httpResponse.body();
            // Retrofit's body() is null for non-2xx HTTP statuses, so those end in the null branch
            // as ErrorConnectFailed.
            if (responseInfo != null && responseInfo.getCode() != WifiTransferException.ErrorOK) {
                Log4j.warn(getClass().getSimpleName() + ", response: " + responseInfo.getCode() + "message: " + responseInfo.getMessage());
                throw new WifiTransferException(responseInfo.getCode(), responseInfo.getMessage());
            } else if (responseInfo == null) {
                Log4j.warn(getClass().getSimpleName() + "responseInfo == null, ErrorConnectFailed");
                throw new WifiTransferException(WifiTransferException.ErrorConnectFailed, "");
            }
            return responseInfo.getResult();
        } catch (IOException e) {
            Log4j.warn(getClass().getSimpleName() + "ErrorConnectFailed" + e.getMessage());
            throw new WifiTransferException(WifiTransferException.ErrorConnectFailed, "");
        }
    }

    protected <T> T get(ResponseInfo<T> responseInfo) throws WifiTransferException {
        if (responseInfo != null && responseInfo.getCode() != WifiTransferException.ErrorOK) {
            Log4j.warn(getClass().getSimpleName() + ", response: " + responseInfo.getCode() + "message: " + responseInfo.getMessage());
            throw new WifiTransferException(responseInfo.getCode(), responseInfo.getMessage());
        } else if (responseInfo == null) {
            Log4j.warn(getClass().getSimpleName() + "responseInfo == null, ErrorConnectFailed");
            throw new WifiTransferException(WifiTransferException.ErrorConnectFailed, "");
        }
        return responseInfo.getResult();
    }
}
