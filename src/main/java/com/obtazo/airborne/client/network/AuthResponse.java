package com.obtazo.airborne.client.network;

import java.io.DataInput;
import java.io.IOException;

/**
 * SRP start answer: result R (0 ok, 2 not authorised, else failed), the server value B and the
 * salt s. Read as int length + B, then int length + s.
 */
public class AuthResponse {

    private final byte[] mB;
    private final byte[] mS;
    private final int mR;

    public AuthResponse(byte[] b, byte[] s, int r) {
        mB = b;
        mS = s;
        mR = r;
    }

    public int getR() {
        return mR;
    }

    public byte[] getB() {
        return mB;
    }

    public byte[] getS() {
        return mS;
    }

    /**
     * Returns null when the input is short or malformed.
     */
    public static AuthResponse readObject(DataInput input) {
        try {
            byte[] b = AuthVerify.readBytes(input);
            byte[] s = AuthVerify.readBytes(input);
            return new AuthResponse(b, s, 0);
        } catch (IOException e) {
            return null;
        }
    }
}
