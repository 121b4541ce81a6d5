/*
 * Forwards both subscription calls to a proxy that ServiceSettings.create builds at each call,
 * passing every argument through unchanged and in the same order.
 */
package com.obtazo.oauth.services.impl;

import com.obtazo.oauth.services.ISubscriptionService;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.SubscriptionResult;

import retrofit2.Call;

public class SubscriptionServiceImpl implements ISubscriptionService {
    @Override
    public Call<ResponseInfo<SubscriptionResult>> sendSubscription(String authorization, String clientId,
                                                                   String appVersion, String nonce,
                                                                   SubscriptionInfo info) {
        // ServiceSettings reuses its Retrofit instance until setBaseUrl drops it, so the first
        // call after a new base URL goes to the new server.
        return ServiceSettings.create(ISubscriptionService.class).sendSubscription(authorization, clientId, appVersion, nonce, info);
    }

    @Override
    public Call<ResponseInfo<String>> getLimitations(String authorization, String clientId,
                                                     String appVersion, String nonce) {
        return ServiceSettings.create(ISubscriptionService.class).getLimitations(authorization, clientId, appVersion, nonce);
    }
}
