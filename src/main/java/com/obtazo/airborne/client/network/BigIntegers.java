/*
 * Converts between positive BigIntegers and unsigned big-endian byte arrays, the form used on the
 * wire and in hashing.
 */
package com.obtazo.airborne.client.network;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Unsigned big-endian byte forms of positive BigIntegers, as SRP hashes them.
 */
public final class BigIntegers {

    private BigIntegers() {
    }

    public static byte[] asUnsignedByteArray(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set, for example 255 gives 00 FF,
        // which becomes FF; a lone zero byte for zero is kept.
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    public static BigInteger asUnsignedBigInteger(byte[] bytes) {
        // Signum 1 reads the bytes as a positive magnitude even when the top bit is set.
        return new BigInteger(1, bytes);
    }
}
