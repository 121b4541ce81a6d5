/*
 * Detects whether the screen has a notch and, on one vendor's devices, sets or clears the window
 * flag that lets content draw beside it. hasNotchInScreen chains several probes in a fixed order:
 * a system property read by reflection, two vendor utility classes looked up by name, a
 * package-manager feature, and finally the standard DisplayCutout insets. Each reflective probe
 * catches its own exceptions and falls back to false or zero, so a missing vendor class only
 * produces a log line. The standard check reads root insets, so it needs the decor view attached
 * to a window.
 */
package com.obtazo.adv.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 全面屏适配工具类
 * <p>
 * 华为刘海屏工具类
 * <p>
 * 用于在华为刘海屏机型上开启全屏显示模式，使用该模式时，屏幕有刘海时，全面屏app内容会呈现在刘海两边的区域
 * 非全屏显示模式时，页面元素都出现在刘海以下
 */
public class NotchUtils {
    /**
     * 是否有刘海
     */
    public static boolean hasNotchInScreen(Activity activity) {
        // Probes are joined with ||, so the first one that reports a notch skips all later ones;
        // the order decides which probes actually run on a given device.
        boolean ret = false;
        // MIUI
        ret = ret || getInt("ro.miui.notch", activity) == 1;
        // HUAWEI
        ret = ret || hasNotchInHuawei(activity);
        // vivo
        ret = ret || hasNotchInVivo(activity);
        // oppo
        ret = ret || hasNotchInOppo(activity);
        // 安卓标准
        ret = ret || hasNotchInStandard(activity.getWindow());
        return ret;
    }

    /**
     * 安卓标准Api判断是否刘海屏
     */
    public static boolean hasNotchInStandard(Window window) {
        View decorView = window.getDecorView();
        // getRootWindowInsets exists only from API 23 and returns null until the view is attached,
        // so a call made before attachment reports false.
        WindowInsets windowInsets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? decorView.getRootWindowInsets() : null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets != null) {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                List<Rect> rects = displayCutout.getBoundingRects();
                // A cutout counts only when it has at least one bounding rectangle and pushes the
                // safe area down from the top; a cutout that leaves the top inset at 0 gives
                // false.
                if (rects != null && rects.size() > 0 && displayCutout.getSafeInsetTop() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isXiaomi() {
        return "Xiaomi".equals(Build.MANUFACTURER);
    }

    /**
     * Reads an integer system property through the hidden SystemProperties class on one
     * manufacturer only; elsewhere, or when any reflective step fails, the result is 0. Because 0
     * is also the default passed to the read, a return of 0 cannot tell a missing property from
     * one set to 0.
     */
    public static int getInt(String name, Activity activity) {
        int value = 0;
        if (isXiaomi()) {
            try {
                ClassLoader cl = activity.getClassLoader();
                Class SystemProperties = cl.loadClass("android.os.SystemProperties");
                Class[] paramTypes = new Class[2];
                paramTypes[0] = String.class;
                paramTypes[1] = int.class;
                Method getInt = SystemProperties.getMethod("getInt", paramTypes);
                Object[] params = new Object[2];
                params[0] = new String(name);
                params[1] = new Integer(0);
                // invoke gets the Class object as receiver; for a static method Java ignores the
                // receiver.
                value = (Integer) getInt.invoke(SystemProperties, params);
            } catch (Exception e) {
                value = 0;
            }
        }
        return value;
    }

    /**
     * 判断华为是否刘海屏
     */
    public static boolean hasNotchInHuawei(Context context) {
        // Returns false both when the vendor class is absent and when its method says no; each
        // failure kind logs its own message and none is rethrown.
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class aClass = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = aClass.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(aClass);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        }
        return ret;
    }

    /**
     * 华为获取刘海尺寸
     */
    public static int[] getNotchSize(Context context) {
        // Starts as {0, 0} so a failed lookup returns a two-element zero array; on success the
        // array is taken as the vendor method returns it, with no length check.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class aClass = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = aClass.getMethod("getNotchSize");
            ret = (int[]) get.invoke(aClass);
        } catch (ClassNotFoundException e) {
            Log.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "getNotchSize Exception");
        }
        return ret;
    }

    /**
     * The same flag is passed by both the set and clear methods below, so they toggle one and the
     * same bit.
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;
    public static final int VIVO_NOTCH = 0x00000020;//是否有刘海
    public static final int VIVO_FILLET = 0x00000008;//是否有圆角

    /**
     * 华为刘海屏机型开启全屏显示模式
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        // A null window returns at once, before any reflection.
        if (window == null) {
            return;
        }
        try {
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            // The wrapper is built from the window's current attributes; nothing in this method
            // reapplies them to the window afterwards.
            Object layoutParamsExObj = con.newInstance(window.getAttributes());
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    /**
     * 华为刘海屏机型清除全屏显示模式
     */
    public static void setNotFullScreenWindowLayoutInDisplayCutout(Window window) {
        if (window == null) {
            return;
        }
        try {
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(window.getAttributes());
            // Mirrors the set method with the same wrapper and flag, but calls clearHwFlags to
            // remove it.
            Method method = layoutParamsExCls.getMethod("clearHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
            Log.e("test", "hw clear notch screen flag api error");
        }
    }

    /**
     * 判断OPPO是否刘海屏
     */
    public static boolean hasNotchInOppo(Context context) {
        // Unlike the other probes this uses no reflection; it asks the package manager for a named
        // system feature, which is false on devices that do not declare it.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no resource of that name exists, and then the method
        // returns 0 instead of throwing.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return context.getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * 判断vivo是否刘海屏
     */
    public static boolean hasNotchInVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            // VIVO_NOTCH is the feature id passed to the query.
            ret = (boolean) method.invoke(ftFeature, VIVO_NOTCH);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtVivo Exception");
        } finally {
            // The return in finally yields ret on every path, so this method does not throw; after
            // a failure ret is still false.
            return ret;
        }
    }
}
