/*
 * Runs at app startup through AndroidX App Startup. create() stores the context, prepares the
 * toast helper and hands the context to NeroAdvManager. It then starts the ad module only if the
 * user has already agreed. The no-arg init() repeats that agreement check later.
 */
package com.obtazo.adv;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import com.obtazo.adv.utils.ToastUtil;
import com.obtazo.common.router.provider.UserAgreeProvider;
import com.obtazo.statement.SharedInfoService;

import java.util.Collections;
import java.util.List;

/**
 * 应用启动时初始化广告模块
 */
public class NeroAdvInitializer implements Initializer<Object> , UserAgreeProvider {
    private Context mContext;

    @Override
    public Object create(@NonNull Context context) {
        this.mContext = context;
        ToastUtil.getInstance().init(mContext);
        NeroAdvManager.getInstance().setContext(mContext);
        if (SharedInfoService.getInstance(context).getIsAgree()) {
            NeroAdvManager.getInstance().init();
        }
        return null;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void init() {
        // mContext is null here unless create() has already run.
        if (SharedInfoService.getInstance(mContext).getIsAgree()) {
            NeroAdvManager.getInstance().init();
        }
    }
}
