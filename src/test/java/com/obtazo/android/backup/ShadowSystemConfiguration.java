/*
 * Replaces ActivityManagerNative.getDefault with a dynamic proxy over one static Configuration, so
 * code that reads and then updates the system configuration sees its own changes.
 */
package com.obtazo.android.backup;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * Test fixture: the system activity manager as SystemSettingsHandler reaches it, holding one
 * configuration that getConfiguration answers and updateConfiguration replaces.
 */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowSystemConfiguration {
    /**
     * Shared by every proxy, and kept across tests unless a test resets it.
     */
    public static Configuration configuration = new Configuration();

    @Implementation
    protected static IActivityManager getDefault() {
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                    // Copies in both directions, so changing a returned or passed Configuration
                    // leaves the stored one alone.
                    if (method.getName().equals("getConfiguration")) return new Configuration(configuration);
                    if (method.getName().equals("updateConfiguration")) {
                        configuration = new Configuration((Configuration) args[0]);
                        return true;
                    }
                    Class<?> t = method.getReturnType();
                    // Every other method returns its return type's default: false, 0 or 0L, and
                    // otherwise null.
                    return t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : null;
                });
    }
}
