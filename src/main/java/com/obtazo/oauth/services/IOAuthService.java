/*
 * Declares the token request as a Retrofit multipart POST to oauth/token, each map entry sent as
 * one named part.
 */
package com.obtazo.oauth.services;

import com.obtazo.oauth.services.model.TokenInfo;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

public interface IOAuthService {
    @Multipart
    @POST("oauth/token")
    Call<TokenInfo> getAccessToken(@PartMap Map<String, RequestBody> params);
}
