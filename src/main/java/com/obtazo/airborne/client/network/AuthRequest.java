package com.obtazo.airborne.client.network;

import java.io.DataOutput;
import java.io.IOException;
import java.math.BigInteger;

/**
 * SRP start: the client id I and the public value A. Written as int length + UTF-8 bytes of I,
 * then int length + unsigned bytes of A.
 */
public class AuthRequest {

    private final String mI;
    private final BigInteger mA;

    public AuthRequest(String i, BigInteger a) {
        mI = i;
        mA = a;
    }

    public String getI() {
        return mI;
    }

    public BigInteger getA() {
        return mA;
    }

    public void writeObject(DataOutput output) throws IOException {
        AuthVerify.writeBytes(output, mI.getBytes("UTF-8"));
        AuthVerify.writeBytes(output, BigIntegers.asUnsignedByteArray(mA));
    }
}
