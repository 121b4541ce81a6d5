package com.obtazo.airborne.client.network;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * SRP proof: client id I, session key K (kept on the client) and proof M. Only I and M go on the
 * wire, each as int length + bytes.
 */
public class AuthVerify {

    private static final int MAX_FIELD = 4096;

    private String mI;
    private byte[] mK;
    private byte[] mM;

    public String getI() {
        return mI;
    }

    public void setI(String i) {
        mI = i;
    }

    public byte[] getK() {
        return mK;
    }

    public void setK(byte[] k) {
        mK = k;
    }

    public byte[] getM() {
        return mM;
    }

    public void setM(byte[] m) {
        mM = m;
    }

    public void writeObject(DataOutput output) throws IOException {
        writeBytes(output, mI.getBytes("UTF-8"));
        writeBytes(output, mM);
    }

    static void writeBytes(DataOutput output, byte[] bytes) throws IOException {
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    static byte[] readBytes(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > MAX_FIELD) {
            throw new IOException("Invalid length: " + length);
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return bytes;
    }
}
