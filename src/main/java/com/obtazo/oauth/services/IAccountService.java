/*
 * Retrofit calls to the account server, relative to its base URL. getUserInfo and delete pass the
 * Authorization header as given; logout sends the map's entries as multipart form parts, and
 * delete puts the user id into the path.
 */
package com.obtazo.oauth.services;

import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.UserInfo;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

public interface IAccountService {
    @GET("api/user/info")
    Call<ResponseInfo<UserInfo>> getUserInfo(@Header("Authorization") String authorization);

    @Multipart
    @POST("oauth/logout")
    Call<Void> logout(@PartMap Map<String, RequestBody> params);

    @DELETE("api/user/{user_id}")
    Call<ResponseInfo> delete(@Header("Authorization") String authorization, @Path("user_id") String userId);
}
