/*
 * Wraps the Retrofit OAuth, account and subscription services for one client id and secret. The
 * token exchanges build multipart form parts with generateRequestBody and block on execute, so
 * they must be called off the main thread. The other calls either enqueue with the caller's
 * callback or block through get. get unwraps the ResponseInfo envelope of the account and
 * subscription replies and turns each failure into an OAuthException.
 */
package com.obtazo.oauth;

import android.util.Log;

import com.obtazo.oauth.services.IAccountService;
import com.obtazo.oauth.services.IOAuthService;
import com.obtazo.oauth.services.ISubscriptionService;
import com.obtazo.oauth.services.impl.AccountServiceImpl;
import com.obtazo.oauth.services.impl.OAuthServiceImpl;
import com.obtazo.oauth.services.impl.SubscriptionServiceImpl;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.SubscriptionResult;
import com.obtazo.oauth.services.model.TokenInfo;
import com.obtazo.oauth.services.model.UserInfo;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

class OAuthHttpService {
    private static String TAG = OAuthHttpService.class.getSimpleName();
    private Retrofit mRetrofit;
    private IOAuthService mOAuthService;
    private IAccountService mAccountService;
    private ISubscriptionService mSubscriptionService;
    private String mClientId;
    private String mClientSecret;

    private static final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    public OAuthHttpService(String clientId, String clientSecret) {
        this.mClientId = clientId;
        this.mClientSecret = clientSecret;
        mOAuthService = new OAuthServiceImpl();
        mAccountService = new AccountServiceImpl();
        mSubscriptionService = new SubscriptionServiceImpl();
    }

    /**
     * Returns the envelope's result only when its code is 0; a body with code 1001, for example,
     * raises OAuthException with code "1001" and the server message. A missing body, which
     * Retrofit gives for non-2xx replies, is also raised as an error.
     */
    protected <T> T get(Call<ResponseInfo<T>> call) throws OAuthException {


        try {
            ResponseInfo<T> responseInfo = call.execute().body();
            if (responseInfo != null && responseInfo.getCode() != 0) {
                Log.i(TAG, getClass().getSimpleName() + ", response: " + responseInfo.getCode() + "message: " + responseInfo.getMessage());
                throw new OAuthException(responseInfo.getCode() + "", responseInfo.getMessage());
            }

            if (responseInfo == null) {
                Log.i(TAG, getClass().getSimpleName() + "responseInfo == null, ErrorConnectFailed");
                throw new OAuthException("responseInfo == null, ErrorConnectFailed");
            }
            return responseInfo.getResult();
        } catch (OAuthException e) {
            // Rethrown unchanged so the generic code below does not replace the server's code.
            throw e;
        } catch (Exception e) {
            Log.i(TAG, getClass().getSimpleName() + "ErrorConnectFailed" + e.getMessage());
            // Network, parsing and other unexpected failures all surface with code "404" and the
            // underlying message.
            throw new OAuthException("404", e.getMessage());
        }
    }

    /**
     * Exchanges the authorization code and the PKCE verifier from the sign-in for tokens, sending
     * the raw redirect URI.
     */
    public TokenInfo getAccessToken(String code, String codeVerifier) throws OAuthException {
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);
        params.put("redirect_uri", NeroOAuth.REDIRECT_URI);
        params.put("code_verifier", codeVerifier);
        params.put("code", code);
        Map<String, RequestBody> requestBody = generateRequestBody(params);
        try {
            Response<TokenInfo> response = mOAuthService.getAccessToken(requestBody).execute();
            if (response != null) {
                // Any status other than 200 counts as failure, with the server's error body as the
                // message when there is one.
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    throw new OAuthException(0,
                            response.code() + "",
                            response.errorBody() != null ? response.errorBody().string() : "oauth error, code:" + response.code());
                }
                return response.body();
            }
        } catch (Exception e) {
            throw new OAuthException(0, "404", e.getMessage());
        }
        return null;
    }

    /**
     * Refresh grant: no status check is made, and Retrofit returns a null body for unsuccessful
     * replies, so callers can receive null here.
     */
    public TokenInfo getAccessTokenWithRefresh(String code, String refreshToken) throws OAuthException{
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);
        params.put("redirect_uri", NeroOAuth.REDIRECT_URI);
        params.put("refresh_token", refreshToken);
        params.put("code", code);
        Map<String, RequestBody> requestBody = generateRequestBody(params);
        try {
            Response<TokenInfo> response = mOAuthService.getAccessToken(requestBody).execute();
            if (response != null) {
                return response.body();
            }
        }catch (Exception e){
            // Failures here pass 2 as the first argument, where the authorization-code exchange
            // passes 0.
            throw new OAuthException(2, e.getMessage());
        }
        return null;
    }

    public void getUserInfo(String accessToken,
                                 Callback<ResponseInfo<UserInfo>> callback) {
        // The token is sent with a "Bearer " prefix, and the callback gets the raw envelope
        // without the checks in get.
        mAccountService.getUserInfo("Bearer " + accessToken).enqueue(callback);
    }

    public UserInfo getUserInfo(String accessToken) throws OAuthException {
        Call<ResponseInfo<UserInfo>> call = mAccountService.getUserInfo("Bearer " + accessToken);
        try {
            return get(call);
        } catch (OAuthException e) {
            // Marks the failure with action 0 before passing it on.
            e.setAction(0);
            throw e;
        }
    }

    public void sendSubscriptionInfo(String accessToken,
                                            String idSource,
                                            String platform,
                                            String region,
                                            SubscriptionInfo s,
                                            Callback<ResponseInfo<SubscriptionResult>> callback) throws OAuthException {
        // Unlike the user-info calls, this passes the access token without a "Bearer " prefix.
        mSubscriptionService.sendSubscription(accessToken, idSource, platform, region, s).enqueue(callback);
    }

    public  String getLimitations(String idSource,
                                         String platform,
                                         String region,
                                         String exclusiveKey) throws OAuthException {
        // Blocking call whose string result is unwrapped by get.
        Call<ResponseInfo<String>> call = mSubscriptionService.getLimitations(idSource, platform, region, exclusiveKey);
        try {
            return get(call);
        } catch (OAuthException e) {
            e.setAction(0);
            throw e;
        }
    }

    /**
     * Sends the token as the logout_token part of a logout grant; the outcome goes only to the
     * callback.
     */
    public  void logout(String logoutToken,  Callback<Void> callback){
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "logout");
        params.put("client_id", mClientId);
        params.put("client_secret", mClientSecret);
        params.put("logout_token", logoutToken);
        Map<String, RequestBody> requestBody = generateRequestBody(params);
        mAccountService.logout(requestBody).enqueue(callback);
    }

    public void deleteAccount(String accessToken, String userId,
                              Callback<ResponseInfo> callback){
        // Enqueued with a Bearer-prefixed token and the user id; the callback receives the raw
        // envelope.
        mAccountService.delete("Bearer " + accessToken, userId).enqueue(callback);
    }

    private Map<String, RequestBody> generateRequestBody(Map<String, String> params) {
        Map<String, RequestBody> requestBody = new HashMap<>();
        for (String key : params.keySet()) {
            // A null value becomes an empty string, so every key still gets a part; a null
            // code_verifier, for example, is sent as an empty code_verifier field.
            requestBody.put(key, RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    params.get(key) == null ? "" : params.get(key)));
        }
        return requestBody;
    }
}
