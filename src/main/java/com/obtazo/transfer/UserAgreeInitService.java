/*
 * Exposes app initialisation as a UserAgreeProvider: init() runs MainApplication.init(), while
 * init(Context) does nothing.
 */
package com.obtazo.transfer;

import android.content.Context;

import com.obtazo.common.router.provider.UserAgreeProvider;

public class UserAgreeInitService implements UserAgreeProvider {
    @Override
    public void init() {
        MainApplication.getInstance().init();
    }

    @Override
    public void init(Context context) {

    }
}
