/*
 * Forwards each account call to a proxy that ServiceSettings.create makes at that moment, so a
 * base URL set later applies. Each method returns an unstarted Call.
 */
package com.obtazo.oauth.services.impl;

import com.obtazo.oauth.services.IAccountService;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.UserInfo;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;

public class AccountServiceImpl implements IAccountService {
    @Override
    public Call<ResponseInfo<UserInfo>> getUserInfo(String authorization) {
        // Nothing is sent here; the caller runs the Call with execute or enqueue.
        return ServiceSettings.create(IAccountService.class).getUserInfo(authorization);
    }

    @Override
    public Call<Void> logout(Map<String, RequestBody> params) {
        return ServiceSettings.create(IAccountService.class).logout(params);
    }

    @Override
    public Call<ResponseInfo> delete(String authorization, String userId) {
        return ServiceSettings.create(IAccountService.class).delete(authorization, userId);
    }
}
