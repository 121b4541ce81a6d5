/*
 * Builds a 500×500 QR bitmap that encodes how to reach this device. The payload is a fixed URL
 * prefix followed by colon-separated fields: 0, IP address, HTTP server port, SSID, pre-shared
 * key, app version name and device name. The singleton caches the last hotspot and bitmap for
 * getters until close clears them. encodeColon escapes colons inside free-text fields so a reader
 * can split on ':'; decodeColon reverses the escape.
 */
package com.obtazo.discover.qrcode;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.utils.AppUtil;
import com.obtazo.discover.model.HotSpot;
import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.qrcodelib.QRCodeUtil;

public class QRCodeManager {
    private static QRCodeManager mInstance;
    private Bitmap mCurrentBitmap;
    private Context mApplicationContext = BaseApplication.getInstance().getApplicationContext();

    private HotSpot mHotSpot;

    public static QRCodeManager getInstance() {
        if (mInstance == null) {
            mInstance = new QRCodeManager();
        }
        return mInstance;
    }


    public Bitmap generateHotSpotInfoCode(HotSpot hotSpot) {
        // Stored before the payload is built, so the hotspot stays updated even when this method
        // returns null.
        mHotSpot = hotSpot;
        int version = 0;
        PackageInfo packageInfo = null;
        String content = null;
        try {
            packageInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
            // For example, SSID A:B is written as A%3AB, so that field still occupies exactly one
            // colon-separated slot.
            content = "https://app.example?" + version + ":" + AppUtil.getIpAddress() + ":" + HttpServer.getInstance().getPort() +
                    ":" + encodeColon(hotSpot.getSsid()) + ":" + encodeColon(hotSpot.getPreSharedKey()) + ":" + packageInfo.versionName
                    + ":" + encodeColon(AppUtil.getLocalDeviceName(mApplicationContext));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the method returns null and the previously cached
            // bitmap is kept.
            return null;
        }
        mCurrentBitmap = QRCodeUtil.createQRCodeBitmap(content, 500,
                500);
        return mCurrentBitmap;
    }

    /**
     * Every ':' becomes "%3A". A null argument throws NullPointerException.
     */
    public static String encodeColon(String original) {
        return original.replace(":", "%3A");
    }

    public static String decodeColon(String replace) {
        return replace.replace("%3A", ":");
    }

    public Bitmap getCurrentBitmap() {
        return mCurrentBitmap;
    }

    public HotSpot getHotSpot() {
        return mHotSpot;
    }

    public void setHotSpot(HotSpot hotSpot) {
        mHotSpot = hotSpot;
    }

    public void setCurrentBitmap(Bitmap currentBitmap) {
        mCurrentBitmap = currentBitmap;
    }

    public void close() {
        mCurrentBitmap = null;
        mHotSpot = null;
    }



}
