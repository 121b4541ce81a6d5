/*
 * Holds the token answer that Gson reads from oauth/token, mapping the snake_case keys to these
 * fields.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

public class TokenInfo {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * Kept as the server sent it, with no conversion to a clock time.
     */
    @SerializedName("expires_in")
    private long expiresTime;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
