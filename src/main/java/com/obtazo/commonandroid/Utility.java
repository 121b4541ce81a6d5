package com.obtazo.commonandroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utility {
    /** An IPv4 address as WifiManager gives it (first octet in the low byte) in dotted form. */
    public static String intToStringAddress(int ip) {
        return com.obtazo.android.kwiksync.common.Utility.intToStringAddress(ip);
    }

    /** Starts the service the intent names; the component started, or null when none matches. */
    public static ComponentName startService(Context context, Intent intent) {
        return context.startService(intent);
    }

    /**
     * The UTF-8 text of an asset, or "" when it cannot be read.
     */
    public static String readFromAssets(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
