/*
 * Switches the device's Wi-Fi access point on or off in three ways, and HotSpotManagerProxy picks
 * one by API level. The M path calls the hidden setWifiApEnabled by reflection and waits for the
 * result. The N path opens the system tethering screen, and onActivityResult inspects the result
 * later. The O path starts HotSpotService and waits for its broadcast. All paths record the
 * outcome in mHotSpotState and report it through an OnHotSpotResult. The N path keeps its callback
 * in mOnHotSpotResult for the later result, and the O path keeps its service intent in
 * mServiceIntent for stopping the service.
 */
package com.obtazo.discover.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.obtazo.common.BaseApplication;
import com.obtazo.discover.R;
import com.obtazo.discover.model.HotSpot;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeoutException;

public class HotSpotManager {
    private static final String TAG = HotSpotManager.class.getName();
    private final Context mApplicationContext;
    private final WifiManager mWifiManager;
    private static HotSpotManager mInstance;
    /**
     * Assigned only when setHotSpotEnabledO starts the service; the M failure branch and the O
     * close branch stop whatever intent it holds.
     */
    private Intent mServiceIntent;
    /**
     * Stays null until the first state is recorded; HotSpotManagerProxy.apIsUserOpen treats null
     * like CLOSE.
     */
    private HotSpotState mHotSpotState;
    /**
     * Set only by setHotSpotEnabledN and read in onActivityResult, so that call must come first.
     */
    private OnHotSpotResult mOnHotSpotResult;

    public enum HotSpotState {
        RUNNING, CLOSE, ERROR
    }

    public static HotSpotManager getInstance() {
        if (mInstance == null) {
            mInstance = new HotSpotManager();
        }
        return mInstance;
    }

    public HotSpotManager() {
        mApplicationContext = BaseApplication.getInstance().getApplicationContext();
        mWifiManager = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
    }

    public HotSpotState getHotSpotState() {
        return mHotSpotState;
    }

    /**
     * A null argument is ignored, so the state cannot be reset to null once set.
     */
    public void setHotSpotState(HotSpotState hotSpotState) {
        if (hotSpotState != null) {
            mHotSpotState = hotSpotState;
        }
    }

    /**
     * Compares the hidden getWifiApState result with the hidden WIFI_AP_STATE_ENABLED constant,
     * both read by reflection; a missing method or field, or a failed call, gives false.
     */
    public boolean isApOpen(Context context) {
        try {
            Method method = mWifiManager.getClass().getDeclaredMethod("getWifiApState");
            int state = (int) method.invoke(mWifiManager);
            Field field = mWifiManager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            final int value = (int) field.get(mWifiManager);
            return state == value;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs synchronously and blocks while enabling, which is why the proxy calls it on its
     * executor. It returns true on success and false after reporting the failure.
     */
    public boolean setHotSpotEnabledM(boolean enabled, boolean isWifiEnabled, OnHotSpotResult onHotSpotResult) {
        try {
            // Wi-Fi is switched off first whenever the caller reports it on.
            if (isWifiEnabled) {
                mWifiManager.setWifiEnabled(false);
            }
            WifiConfiguration configuration;
            configuration = new WifiConfiguration();
            Random rand = new SecureRandom();
            // The SSID is the device model plus 0–999, e.g. "Pixel" and 42 give Pixel42. The key
            // is a decimal number below 100000000.
            final String ssid = Build.MODEL + rand.nextInt(1000);
            final String preSharedKey = "" + rand.nextInt(100000000);
            configuration.SSID = ssid;
            configuration.preSharedKey = preSharedKey;
            configuration.allowedKeyManagement.set(4);
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(mWifiManager, configuration, enabled);
            // SystemClock.currentThreadTimeMillis counts this thread's running time, which the
            // spin loop keeps using. The limit is 10000 ms, and passing it throws TimeoutException
            // into the failure branch.
            long circulateTimeStart = SystemClock.currentThreadTimeMillis();
            while (!isApOpen(mApplicationContext) && enabled) {
                long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                if (currentThreadTimeMillis - circulateTimeStart > 10000) {
                    throw new TimeoutException();
                }
            }
            // Only enabling reports back through the callback; disabling just records CLOSE.
            if (enabled) {
                HotSpot hotSpot = new HotSpot();
                hotSpot.setSsid(ssid);
                hotSpot.setPreSharedKey(preSharedKey);
                onHotSpotResult.succeed(hotSpot);
                mHotSpotState = HotSpotState.RUNNING;
            } else {
                mHotSpotState = HotSpotState.CLOSE;
            }
            return true;
        } catch (Exception e) {
            onHotSpotResult.failed(mApplicationContext.getString(R.string.discover_hotspot_failed));
            mHotSpotState = HotSpotState.ERROR;
            BaseApplication.getInstance().stopService(mServiceIntent);
            return false;
        }
    }

    /**
     * These differ from the proxy's 0 and 1, because the proxy forwards every activity result
     * here.
     */
    private static final int INTENT_OPEN_HOTSPOT_SETTINGS = 2;
    private static final int INTENT_CLOSE_HOTSPOT_SETTINGS = 3;

    public boolean setHotSpotEnabledN(Context context, final boolean hotSpotAction, OnHotSpotResult onHotSpotResult) {
        this.mOnHotSpotResult = onHotSpotResult;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        ComponentName com = new ComponentName("com.android.settings",
                "com.android.settings.TetherSettings");
        intent.setComponent(com);
        ((Activity) context).startActivityForResult(intent, hotSpotAction ? INTENT_OPEN_HOTSPOT_SETTINGS : INTENT_CLOSE_HOTSPOT_SETTINGS);
        return true;
    }

    /**
     * Closing stops the service and returns true at once. Opening returns false while the state is
     * RUNNING, and otherwise returns whether startService found the service.
     */
    public boolean setHotSpotEnabledO(Context context, boolean hotSpotAction, OnHotSpotResult onHotSpotResult) {
        if (!hotSpotAction) {
            context.stopService(mServiceIntent);
            mHotSpotState = HotSpotState.CLOSE;
            return true;
        }
        if (mHotSpotState == HotSpotState.RUNNING) {
            return false;
        }
        // Registered on every open request; a status of false records ERROR and stops the service.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean status = intent.getBooleanExtra("status", false);
                if (status) {
                    final String preSharedKey = intent.getStringExtra("preSharedKey");
                    final String ssid = intent.getStringExtra("SSID");
                    HotSpot hotSpot = new HotSpot();
                    hotSpot.setSsid(ssid);
                    hotSpot.setPreSharedKey(preSharedKey);
                    onHotSpotResult.succeed(hotSpot);
                    mHotSpotState = HotSpotState.RUNNING;
                } else {
                    onHotSpotResult.failed(mApplicationContext.getString(R.string.discover_hotspot_failed));
                    mHotSpotState = HotSpotState.ERROR;
                    context.stopService(mServiceIntent);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HotSpotService.ACTION);
        // From API 33 the receiver is registered as not exported; HotSpotService limits its
        // broadcasts to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
        mServiceIntent = new Intent(context, HotSpotService.class);
        return context.startService(mServiceIntent) != null;
    }

    /**
     * A null configuration from the hidden getter throws in the try block, so that case, like a
     * reflection failure, returns null.
     */
    private HotSpot getHotSpotInfoN() {
        // 得到热点配置的信息
        WifiConfiguration wifiConfiguration;
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            wifiConfiguration = (WifiConfiguration) method.invoke(mWifiManager);
            HotSpot hotSpot = new HotSpot();
            hotSpot.setSsid(wifiConfiguration.SSID);
            hotSpot.setPreSharedKey(wifiConfiguration.preSharedKey);
            return hotSpot;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Code 2 reports success only if the access point is on and its configuration can be read;
     * otherwise it reports not-found or cancel and records ERROR. Other codes, including the
     * proxy's 0 and 1, are ignored.
     */
    public void onActivityResult(final int requestCode, Context context) {
        switch (requestCode) {
            case INTENT_OPEN_HOTSPOT_SETTINGS: {
                boolean apOpen = isApOpen(mApplicationContext);
                if (apOpen) {
                    HotSpot hotSpot = getHotSpotInfoN();
                    if (hotSpot != null) {
                        mOnHotSpotResult.succeed(hotSpot);
                        mHotSpotState = HotSpotState.RUNNING;
                    } else {
                        mOnHotSpotResult.failed(mApplicationContext.getString(R.string.discover_hotspot_not_fond));
                        mHotSpotState = HotSpotState.ERROR;
                    }
                } else {
                    mOnHotSpotResult.failed(mApplicationContext.getString(R.string.discover_hotspot_cancel));
                    mHotSpotState = HotSpotState.ERROR;
                }
            }
            break;
            // Closing never calls the callback; the state becomes CLOSE only if the access point
            // is actually off.
            case INTENT_CLOSE_HOTSPOT_SETTINGS: {
                boolean apOpen = isApOpen(mApplicationContext);
                if (!apOpen) {
                    mHotSpotState = HotSpotState.CLOSE;
                }
            }
            break;
        }
    }

    public interface OnHotSpotResult {
        void succeed(HotSpot hotSpot);

        void failed(String message);
    }
}
