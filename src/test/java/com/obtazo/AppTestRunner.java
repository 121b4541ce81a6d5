package com.obtazo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

/**
 * The runner of every test: Robolectric, but org.apache.http comes from httpclient 4.5 rather than
 * android-all's partial copy. One sandbox is shared by all test classes, so all must use it.
 * Like a device, the emulated one has an ANDROID_ID before the app starts (the Application's
 * onCreate reads it).
 */
public class AppTestRunner extends RobolectricTestRunner {
    static final String ANDROID_ID = "0123456789abcdef";

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Class<?> secure = sandbox.bootstrappedClass(ShadowSettings.ShadowSecure.class);
        for (String name : new String[]{"SECURE_DEFAULTS", "dataMap"}) {
            Field field = secure.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<String, Optional<String>>) field.get(null)).put("android_id", Optional.of(ANDROID_ID));
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
