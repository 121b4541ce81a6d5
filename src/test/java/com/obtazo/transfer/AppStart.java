/*
 * Resets static state through reflection and then runs startup again on the one Application object
 * that Robolectric provides. Static singleton fields are cleared or replaced, ARouter's init flags
 * and route tables are reset, and MainApplication's mInited flag is set to false. The consent flag
 * is stored next, and only then do the initializer and onCreate run. Tests call start before
 * building any activity.
 */
package com.obtazo.transfer;

import com.obtazo.adv.NeroAdvInitializer;
import com.obtazo.adv.NeroAdvManager;
import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.adv.serialnumber.SerialNumberManager;
import com.obtazo.oauth.AccountApplication;
import com.obtazo.statement.SharedInfoService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the app as a fresh process would, with the given stored consent: the process-wide
 * singletons (kept by the test JVM from earlier tests) are dropped, the startup provider's
 * initializer runs, then the Application's onCreate.
 */
public final class AppStart {
    /**
     * No instances; there is only the static start.
     */
    private AppStart() {
    }

    /**
     * agreed is written to SharedInfoService before the initializer and onCreate run, so both read
     * the value the test chose.
     */
    public static MainApplication start(boolean agreed) throws Exception {
        // Throws ClassCastException unless the test runner's Application is a MainApplication.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        set(SharedInfoService.class, "sInstance", null);
        set(NeroAdvManager.class, "sInstance", null);
        set(PaymentManager.class, "sInstance", null);
        set(ExternalADManager.class, "sInstance", null);
        set(AccountApplication.class, "sInstance", newInstance(AccountApplication.class));
        set(Class.forName("com.alibaba.android.arouter.launcher.ARouter"), "hasInit", false);
        set(Class.forName("com.alibaba.android.arouter.launcher._ARouter"), "hasInit", false);
        // Warehouse.clear is a static method, invoked with a null receiver, and it empties the
        // route tables that ARouter filled in an earlier start.
        Method clear = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredMethod("clear");
        clear.setAccessible(true);
        clear.invoke(null);

        Field inited = MainApplication.class.getDeclaredField("mInited");
        inited.setAccessible(true);
        // Without this reset, onCreate would find the flag still set by an earlier test.
        inited.set(app, false);

        SharedInfoService.getInstance(app).setIsAgree(agreed);
        // Runs after sInstance was cleared, so the new manager that getInstance creates receives
        // the context.
        NeroAdvManager.getInstance().setContext(app);
        set(SerialNumberManager.class, "s_inst", newInstance(SerialNumberManager.class));
        // The startup provider's initializer runs before onCreate, following the order of a real
        // process start.
        new NeroAdvInitializer().create(app);
        app.onCreate();
        return app;
    }

    /**
     * Writes a static field only: the null receiver makes field.set fail on an instance field.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Uses the declared no-argument constructor even when it is private; classes without one throw
     * NoSuchMethodException.
     */
    private static <T> T newInstance(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
