package com.obtazo.oauth.services.impl;

import com.obtazo.oauth.services.IAccountService;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.UserInfo;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;

public class AccountServiceImpl implements IAccountService {
    private final IAccountService mService = ServiceSettings.create(IAccountService.class);

    @Override
    public Call<ResponseInfo<UserInfo>> getUserInfo(String authorization) {
        return mService.getUserInfo(authorization);
    }

    @Override
    public Call<Void> logout(Map<String, RequestBody> params) {
        return mService.logout(params);
    }

    @Override
    public Call<ResponseInfo> delete(String authorization, String userId) {
        return mService.delete(authorization, userId);
    }
}
