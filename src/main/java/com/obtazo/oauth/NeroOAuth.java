/*
 * Starts OAuth sign-in and sign-out flows that use PKCE and report to listeners registered on
 * OAuthManager. init stores the client credentials, makes a first verifier and challenge,
 * URL-encodes the redirect URI and passes the credentials to OAuthManager; doOauthVerify and
 * logoutWeb read these fields, so they need init first. Sign-in sends the authorization parameters
 * as extras to OAuthActivity. logout revokes the stored access token over HTTP, and logoutWeb
 * opens SignOutActivity; each clears AccountApplication's stored account when its flow succeeds.
 */
package com.obtazo.oauth;

import android.content.Context;
import android.content.Intent;

import com.obtazo.oauth.activity.OAuthActivity;
import com.obtazo.oauth.activity.SignOutActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NeroOAuth {
    public static final String sOAuthURL = "https://login.vendor.example/oauth/authorize";
    /** The sign-in redirect; the token requests must name the same one. */
    static final String REDIRECT_URI = "neroWiFiTransfer://oauthCallback";

    private static final NeroOAuth sInstance = new NeroOAuth();

    public static NeroOAuth getInstance() {
        return sInstance;
    }
    private String mClientId = null;
    private String mClientSecret = null;
    private String mEncodeRedirectURL;
    private String mCodeVerifier;
    private String mCodeChallenge;

    private NeroOAuth() {

    }


    /**
     * Initialize {@link NeroOAuth} with client id and client secret.
     * @param id
     *        client id
     * @param secr
     *        client secret
     */
    public void init(String id, String secr) {
        mClientId = id;
        mClientSecret = secr;

        generateCodeChallenge();

        try {
            // The encoded form goes into activity extras, while token requests send REDIRECT_URI
            // unencoded. Every Java platform must support UTF-8, so the catch does not run in
            // practice.
            mEncodeRedirectURL = URLEncoder.encode(REDIRECT_URI, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        OAuthManager.getInstance().init(id, secr);
    }

    public void doOauthVerify(Context context, OAuthListener oAuthListener) {
        OAuthManager.getInstance().setOAuthListener(oAuthListener);
        // Each attempt gets a fresh verifier and challenge, so no verifier is reused across
        // sign-ins.
        generateCodeChallenge();
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra("host", sOAuthURL);
        intent.putExtra("response_type", "code");
        intent.putExtra("client_id", mClientId);
        intent.putExtra("client_secret", mClientSecret);
        intent.putExtra("scope", "user");
        intent.putExtra("redirect_uri", mEncodeRedirectURL);
        intent.putExtra("code_challenge", mCodeChallenge);
        intent.putExtra("code_verifier", mCodeVerifier);
        intent.putExtra("code_challenge_method", "S256");
        context.startActivity(intent);
    }


    public void generateCodeChallenge() {
        // Two random UUID strings of 36 characters each give a 72-character verifier made of hex
        // digits and hyphens, within the 43 to 128 range that PKCE allows.
        mCodeVerifier = UUID.randomUUID().toString()+UUID.randomUUID().toString();
        mCodeChallenge = OAuthUtils.string2SHA256WithBASE64URL(mCodeVerifier);
    }

    public void logout() {
        // A failure is ignored, which leaves the local account state unchanged.
        OAuthManager.getInstance().logout(AccountApplication.getInstance().getAccessToken(), new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                AccountApplication.getInstance().setLogout();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    /**
     * Please check {@link OAuthListener}
     */
    public void logoutWeb(final Context context){
        // Replaces any listener set earlier, such as the one from doOauthVerify.
        OAuthManager.getInstance().setOAuthListener(new OAuthListener() {
            @Override
            public void onComplete(int type, HashMap<String, String> result) {
                // 3: logout result
                if(type == 3){
                    AccountApplication.getInstance().setLogout();
                }

            }

            @Override
            public void onError(int type, Throwable throwable) {

            }

            @Override
            public void onCancel(int type) {

            }

            @Override
            public void onStart() {

            }
        });
        Intent intent = new Intent(context, SignOutActivity.class);
        intent.putExtra("client_id", mClientId);
        intent.putExtra("redirect_uri", mEncodeRedirectURL);
        context.startActivity(intent);
    }

}
