package com.obtazo.common.router.provider;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * A service that starts its part of the app once the user has agreed to the terms.
 */
public interface UserAgreeProvider extends IProvider {
    void init();
}
