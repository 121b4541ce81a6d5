/*
 * Answers the common router's OauthProvider login check by asking AccountApplication; init does
 * nothing.
 */
package com.obtazo.oauth;

import android.content.Context;

import com.obtazo.common.router.provider.oauth.OauthProvider;

public class OauthProviderService implements OauthProvider {
    @Override
    public boolean isLogin() {
        return AccountApplication.getInstance().isLogin();
    }

    @Override
    public void init(Context context) {

    }
}
