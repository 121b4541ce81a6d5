/*
 * Stand-in for the iHarder Base64 class under the package name the code imports
 * (net.iharder.Base64.Base64). The served jar net.iharder:base64 holds the class as
 * net.iharder.Base64, so the import cannot reach it. Only the members that the code calls;
 * the work is handed on to java.util.Base64.
 */
package net.iharder.Base64;

import java.io.IOException;

public class Base64 {

    private Base64() {
    }

    /** Encodes the bytes as standard Base64 text with padding and no line breaks. */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /** Decodes standard Base64 text; whitespace is skipped. Bad input throws IOException. */
    public static byte[] decode(String s) throws IOException {
        if (s == null) {
            throw new IOException("Cannot decode null string");
        }
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad Base64 input", e);
        }
    }
}
