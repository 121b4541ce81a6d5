package com.obtazo.oauth;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public final class OAuthUtils {

    private static final String ENCODING = "UTF-8";

    private static final String PARAMETER_SEPARATOR = "&";
    private static final String NAME_VALUE_SEPARATOR = "=";

    /**
     * URL-encode, UTF-8 by default.
     *
     * @param content
     * @return
     */
    public static String encode(String content, String charset) {
        try {
            return URLEncoder.encode(content, charset == null ? ENCODING : charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * URL-decode as UTF-8.
     *
     * @param content
     * @return
     */
    public static String decode(String content) {
        try {
            return URLDecoder.decode(content, ENCODING);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Encode text as base64.
     *
     * @param text The text to encode.
     * @return The encoded text or null if <code>text</code> was empty.
     */
    public static String encodeBase64(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Base64.encodeToString(text.getBytes("utf-8"), Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Encode text as URL-safe base64.
     *
     * @param text The text to encode.
     * @return The encoded text or null if <code>text</code> was empty.
     */
    public static String encodeBase64URL(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Base64.encodeToString(text.getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Decode text from URL-safe base64.
     *
     * @param encoded The base64 encoded text.
     * @return The decoded text or null.
     */
    public static String decodeBase64(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new String(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String string2SHA256(String value) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA256");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        byte[] b = value.getBytes(Charset.forName(ENCODING));
        byte[] hashed = messageDigest.digest(b);
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hashed.length; i++) {
            int v = hashed[i] & 0xFF;
            if (v < 16)
                hexString.append("0");
            hexString.append(Integer.toHexString(v));
        }

        return hexString.toString();
    }

    public static String string2SHA256WithBASE64URL(String value) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA256");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        messageDigest.update(value.getBytes());

        return Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
