/*
 * Gives the ad library a singleton whose every call, including init with its context, forwards to
 * the common ToastUtil singleton.
 */
package com.obtazo.adv.utils;

import android.content.Context;

/**
 * The ad library's toasts, shown through the common ToastUtil.
 */
public class ToastUtil {
    private static final ToastUtil sInstance = new ToastUtil();

    public static ToastUtil getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        com.obtazo.common.utils.ToastUtil.getInstance().init(context);
    }

    public void showShortToast(int resId) {
        com.obtazo.common.utils.ToastUtil.getInstance().showShortToast(resId);
    }

    public void showLongToast(int resId) {
        com.obtazo.common.utils.ToastUtil.getInstance().showLongToast(resId);
    }
}
