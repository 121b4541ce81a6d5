/*
 * Static wrappers around single platform calls, each marked with @RequiresApi for the lowest API
 * level it needs. No method checks Build.VERSION.SDK_INT itself, so every caller must guard each
 * call with that check. The three checkPermission overloads differ only in the activity type they
 * accept.
 */
package com.obtazo.adv.utils;

import android.app.NotificationChannel;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.obtazo.adv.activity.AdvertisementActivity;
import com.obtazo.android.kwiksync.activity.WebDavActivity;
import com.obtazo.transfer.activity.MainActivity;
import com.obtazo.transfer.activity.RequestPermissionActivity;

public final class ApiHelper {

    public static void doNothing() {

    }

    /**
     * Returns a new channel object only; it still has to be passed to the notification manager
     * before anything can be posted to it.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    /**
     * Returns a fresh builder with nothing set; the caller fills in the network fields before
     * building.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static WifiNetworkSpecifier.Builder createWifiNetworkSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }

    /**
     * The outcome does not come back from this call; it arrives later through the activity's
     * onRequestPermissionsResult with the same requestCode.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestPermissions(AdvertisementActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Writes the field directly on the passed params object; nothing here applies those params to
     * a window.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED as reported by
     * checkSelfPermission.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static int checkPermission(WebDavActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static int checkPermission(RequestPermissionActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }
}
