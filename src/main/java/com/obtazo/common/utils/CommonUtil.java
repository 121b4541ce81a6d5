package com.obtazo.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class CommonUtil {
    /**
     * Hex SHA-1 of the whole stream, which is closed afterwards; null if it cannot be read.
     */
    public static String calculateSHA1(InputStream is) {
        try (InputStream in = is) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads up to len bytes; the array is shorter when the stream ends first, and empty at its end.
     */
    public static byte[] readBytes(InputStream is, int len) throws IOException {
        byte[] buffer = new byte[len];
        int total = 0;
        while (total < len) {
            int read = is.read(buffer, total, len - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        return total == len ? buffer : Arrays.copyOf(buffer, total);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes (32 characters).
     */
    public static String string2MD5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
