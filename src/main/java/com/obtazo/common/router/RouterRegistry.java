package com.obtazo.common.router;

import android.util.Log;

import com.alibaba.android.arouter.core.LogisticsCenter;

import java.lang.reflect.Method;

/**
 * Hands ARouter the generated route tables by name, as its build plugin would (the plugin puts
 * these calls into LogisticsCenter.loadRouterMap), because the tables cannot be found by scanning
 * dex files where there are none. Each module's tables are named here.
 */
public class RouterRegistry {
    private static final String TAG = "RouterRegistry";
    private static final String ROUTES = "com.alibaba.android.arouter.routes.";

    static final String[] TABLES = {
            ROUTES + "ARouter$$Root$$app",
            ROUTES + "ARouter$$Providers$$app",
            ROUTES + "ARouter$$Root$$statement",
            ROUTES + "ARouter$$Root$$neroadv",
            ROUTES + "ARouter$$Providers$$neroadv",
            ROUTES + "ARouter$$Root$$webdav",
            ROUTES + "ARouter$$Interceptors$$webdav",
            ROUTES + "ARouter$$Interceptors$$common",
            ROUTES + "ARouter$$Root$$arouterapi",
            ROUTES + "ARouter$$Providers$$arouterapi",
    };

    public static synchronized void register() {
        try {
            Method register = LogisticsCenter.class.getDeclaredMethod("register", String.class);
            register.setAccessible(true);
            for (String table : TABLES) {
                register.invoke(null, table);
            }
        } catch (Exception e) {
            Log.e(TAG, "route tables not registered", e);
        }
    }
}
