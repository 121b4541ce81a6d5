/*
 * Static helpers that read facts about this phone and app: a display name for the device, a random
 * id, whether any camera exists, the local IPv4 address and the version name. The no-argument
 * forms use the application instance from BaseApplication, so that instance must already exist
 * when they are called.
 */
package com.obtazo.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.obtazo.common.BaseApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

public class AppUtil {
    /**
     * The name the user gave the phone, else its model.
     */
    public static String getLocalDeviceName(Context context) {
        String name = null;
        if (context != null) {
            // The setting may be unset, and a null or empty value falls back to Build.MODEL below.
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    public static String getLocalDeviceName() {
        return getLocalDeviceName(BaseApplication.getInstance());
    }

    public static String getUUIDString() {
        // A fresh random (version 4) UUID on each call, so two calls never hand back the same id
        // by design.
        return UUID.randomUUID().toString();
    }

    public static boolean hasCamera() {
        return BaseApplication.getInstance().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * This phone's IPv4 address on the local network; the loopback address when it has none.
     */
    public static String getIpAddress() {
        try {
            // Takes the first up, non-loopback interface holding a site-local IPv4 address (10.x,
            // 172.16–31.x or 192.168.x); IPv6 and public addresses are skipped. Any exception,
            // such as a null interface list, ends the search and yields the loopback address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can itself be null when the manifest sets none.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
