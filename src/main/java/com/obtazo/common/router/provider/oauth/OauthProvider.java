package com.obtazo.common.router.provider.oauth;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * Tells other parts of the app whether a user is signed in.
 */
public interface OauthProvider extends IProvider {
    boolean isLogin();
}
