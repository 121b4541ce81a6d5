/*
 * Declares two calls to the account server. Both send the Authorization header exactly as given,
 * plus client_id, version and nonce as query parameters, and both answers come wrapped in
 * ResponseInfo.
 */
package com.obtazo.oauth.services;

import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.SubscriptionResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ISubscriptionService {
    /**
     * Posts the purchase report as the request body, turned into JSON by the converter the
     * Retrofit instance carries.
     */
    @POST("api/subscription")
    Call<ResponseInfo<SubscriptionResult>> sendSubscription(@Header("Authorization") String authorization,
                                                            @Query("client_id") String clientId,
                                                            @Query("version") String appVersion,
                                                            @Query("nonce") String nonce,
                                                            @Body SubscriptionInfo info);

    /**
     * A GET with no body; its result arrives as a raw string.
     */
    @GET("api/limitations")
    Call<ResponseInfo<String>> getLimitations(@Header("Authorization") String authorization,
                                              @Query("client_id") String clientId,
                                              @Query("version") String appVersion,
                                              @Query("nonce") String nonce);
}
