/*
 * Hands the token request to a proxy that ServiceSettings.create makes per call, and returns the
 * Call unstarted for the caller to run.
 */
package com.obtazo.oauth.services.impl;

import com.obtazo.oauth.services.IOAuthService;
import com.obtazo.oauth.services.model.TokenInfo;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;

public class OAuthServiceImpl implements IOAuthService {
    @Override
    public Call<TokenInfo> getAccessToken(Map<String, RequestBody> params) {
        return ServiceSettings.create(IOAuthService.class).getAccessToken(params);
    }
}
