package com.obtazo.oauth.services.impl;

import com.obtazo.oauth.services.ISubscriptionService;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.SubscriptionResult;

import retrofit2.Call;

public class SubscriptionServiceImpl implements ISubscriptionService {
    private final ISubscriptionService mService = ServiceSettings.create(ISubscriptionService.class);

    @Override
    public Call<ResponseInfo<SubscriptionResult>> sendSubscription(String authorization, String clientId,
                                                                   String appVersion, String nonce,
                                                                   SubscriptionInfo info) {
        return mService.sendSubscription(authorization, clientId, appVersion, nonce, info);
    }

    @Override
    public Call<ResponseInfo<String>> getLimitations(String authorization, String clientId,
                                                     String appVersion, String nonce) {
        return mService.getLimitations(authorization, clientId, appVersion, nonce);
    }
}
