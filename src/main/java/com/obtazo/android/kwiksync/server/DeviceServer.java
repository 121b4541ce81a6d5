/*
 * Gathers facts about the device. getDeviceInfo builds a JSON reply holding the model name, a
 * manufacturer/device/product string, the app version code and an app ID. getDeviceCapacity turns
 * filesystem block counts into total and free sizes in bytes. Both methods read Android build
 * constants and use the Context given by the caller, and they share no state.
 */
package com.obtazo.android.kwiksync.server;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Pair;

import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceServer {
    public String getDeviceInfo(Context context) throws JSONException {
        String name = android.os.Build.MODEL;
        // Falls back to the Bluetooth adapter's name when the model string reads "unknown".
        if (name.equals("unknown")) {
            name = BluetoothAdapter.getDefaultAdapter().getName();
        }

        String local_desc= Build.MANUFACTURER + Build.DEVICE + Build.PRODUCT;

        PackageInfo info = null;
        // The version stays 0 if the package lookup fails, so the reply is still built.
        int version = 0;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("ret", "info");
            jsonResult.put("code", WifiSyncServerResultCode.RESULT_OK.ordinal());
            jsonResult.put("name", name);
            jsonResult.put("description", local_desc);
            // The version code is sent as a string, so 42 becomes "42".
            jsonResult.put("version", version+"");
            jsonResult.put("appId", AppIdHelper.getAppId(context));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw e;
        }

        return jsonResult.toString();
    }

    public Pair<Long, Long> getDeviceCapacity(Context context, StatFs stat) {

        long total_space = 0;
        long free_space = 0;

        // API 18 added the long getters. Older devices multiply int values, and the cast comes
        // first so the product cannot overflow int. For example, 1,000,000 blocks of 4096 bytes is
        // about 4.1e9, which is past Integer.MAX_VALUE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            total_space = stat.getBlockCountLong() * stat.getBlockSizeLong();
            free_space = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            total_space = (long) stat.getBlockCount() * stat.getBlockSize();
            free_space = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }

        return new Pair<>(total_space, free_space);
    }
}
