package com.obtazo.common.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns a plain value (the phone identity) into the token sent as "Bearer &lt;token&gt;", and back.
 */
public class EncryptHelper {
    public static String encrypt(String rawStr) {
        if (rawStr == null) {
            return "";
        }
        return Base64.encodeToString(rawStr.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return "";
        }
        try {
            return new String(Base64.decode(encrypted, Base64.NO_WRAP | Base64.URL_SAFE),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
