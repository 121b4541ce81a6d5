/*
 * Holds the account's profile as Gson reads it; only user_id and user_name are renamed, and the
 * other fields match their JSON keys by name.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("user_name")
    private String userName;
    /**
     * Any key absent from the reply leaves its field null.
     */
    private String language;
    private String account;
    private String email;
    private String nickname;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getLanguage() {
        return language;
    }

    public String getAccount() {
        return account;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }
}
