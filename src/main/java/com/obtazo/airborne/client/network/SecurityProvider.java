/*
 * Runs the client side of an SRP handshake over the fixed modulus N and generator 7, and can write
 * the current passcode to a private app file. CreateAuthRequest must run first: it draws the
 * secret a and the public A, which CreateAuthVerify and VerifyAuth later read back from the
 * fields. CreateAuthVerify also needs a passcode from setPasscode. It combines the server's salt
 * and B into the shared secret S, the key K = H(S) and the proof M. VerifyAuth then checks the
 * server's answer against H(A, M, K).
 */
package com.obtazo.airborne.client.network;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class SecurityProvider {
	
    /**
     * Stays null until setPasscode runs, and CreateAuthVerify returns null while it does.
     */
    private String mPasscode = null;
    private String mClientId;
    
	/**
	 * Decimal digits of the modulus N; every modPow in this class reduces by it.
	 */
	private static final String N_STRING = 
			"30817315993488094950063876611235224995197015486777838966039582184466989601737137785061150319729619861304023701874943954720410365155449212378509728297079378161875051028799177659132903881263214197958240731547326531423454481362477841674050050915185206506619708099215010108502376591014173871205694210918500927079807342355799375661000520374063019571782387361197808323622083769298736910284318017757455603510572185239046633686272701011272606841336216587476945751457343136023480297100196085405628980635988198354477091187313063439790470202359125187362725727097509333399354569332837280881731107660517239937731269477580686853163";
	private static final String G_STRING = "07";
	private static final BigInteger N = new BigInteger(N_STRING);
	private static final BigInteger g = new BigInteger(G_STRING);
    
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    /**
     * Secret a, public A and shared secret S of the current handshake; each CreateAuthRequest
     * replaces a and A, so a verify must answer the latest request.
     */
    private BigInteger ma;
    private BigInteger mA;
    private BigInteger mS;
	
    /**
     * The context is kept for openFileOutput in savePasscode.
     */
    public SecurityProvider(Context context) {
        mContext = context;
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(id.getBytes());
            // SHA-1 yields 20 bytes, so the id is 40 upper-case hex characters; without SHA-1 the
            // raw ANDROID_ID is used instead.
            mClientId = bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            mClientId = id;
        }
    }
    
    public final String getClientId() {
    	return mClientId;
    }

    public void savePasscode(int hash) {
        try {

            // Integer.toHexString is lower case and unsigned, so hash 255 gives "auth-ff.log" and
            // -1 gives "auth-ffffffff.log".
            String fileName =  "auth-" + Integer.toHexString(hash) + ".log";

            // MODE_PRIVATE keeps the file in the app's private storage and replaces any earlier
            // file of the same name.
            FileOutputStream fos = mContext.openFileOutput(
                    fileName,
                    Context.MODE_PRIVATE);
            
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            try {
                bw.write(mPasscode);
                bw.newLine();
                bw.flush();
                fos.flush();
            } finally {
                bw.close();
                fos.close();
            }
           
            Log.d("SRP", "mPasscode saved with file " + fileName);

        } catch (Exception e) {
            // Any failure while opening or writing is only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    private Context mContext;

    public void setPasscode(int hash, String passcode) {
        mPasscode = passcode;
    }
    
    /** Generates an SRP authentication request. It carries the client id (I)
     * and the public value A = g^a mod N, where a is a random 1024 bit number
     * kept by this provider for the later verification step.
     */
    public AuthRequest CreateAuthRequest() {
        // The exponent is a non-negative number below 2^1024, drawn fresh on every request.
        ma = new BigInteger(1024, new SecureRandom());
        mA = g.modPow(ma, N);
        return new AuthRequest(mClientId, mA);
    }
    
    /**
     * Each byte becomes two hex digits, high nibble first; masking with 0xFF undoes sign
     * extension, so byte -91 becomes 165 and yields "A5".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * Unlike bytesToHex this adds no leading zeros, so 255 gives "FF" and 1 gives "1".
     */
    public static String bigToHex(BigInteger b) {
    	return b.toString(16).toUpperCase();
    }
    
    /**
     * Returns null when SHA-1 is missing, u is zero, B is a multiple of N or no passcode is set;
     * otherwise it also stores S in mS.
     */
    public AuthVerify CreateAuthVerify(int hash, AuthResponse response) {
        BigInteger u = null;
        BigInteger k = null;
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("SHA-1");
            md.update(BigIntegers.asUnsignedByteArray(mA));
            md.update(response.getB());
            // u = H(A || B), with A as unsigned big-endian bytes and B as received.
            u = BigIntegers.asUnsignedBigInteger(md.digest());
            
            // digest() resets the MessageDigest, so k hashes only N followed by g.
            md.update(BigIntegers.asUnsignedByteArray(N));
            md.update(BigIntegers.asUnsignedByteArray(g));
            k = BigIntegers.asUnsignedBigInteger(md.digest());
        } catch (NoSuchAlgorithmException e2) {
        }

        BigInteger b = BigIntegers.asUnsignedBigInteger(response.getB());

        if (u == null || u.signum() == 0 || b.mod(N).signum() == 0) {
            return null;
        }

        if (mPasscode == null) {
            return null;
        }

        byte[] x = null;
        try {
            byte[] s = response.getS();
            // getBytes uses the platform default charset for the passcode bytes.
            byte[] p = mPasscode.getBytes();
            
            md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(s);
            md.update(p);
            // x = H(salt || passcode), read below as an unsigned integer.
            x = md.digest();
            
            Log.d("SRP", "s = " + bytesToHex(s));
        } catch (NoSuchAlgorithmException e1) {
        }

        BigInteger unsignedX = 
            BigIntegers.asUnsignedBigInteger(x);
        
        // B - (k*g^x mod N) may be negative; modPow below still returns a value in [0, N).
        BigInteger S_client = b.subtract(
        		k.multiply(g.modPow(unsignedX, N)).mod(N));
        
        // S = (B - k*g^x)^(a + u*x) mod N, with the exponent first reduced mod N.
        mS = S_client.modPow(ma.add(
                u.multiply(unsignedX).mod(N)).mod(N), N);
        
        AuthVerify verify = null;
        try {
            verify = new AuthVerify();
            verify.setI(mClientId);
            
            md = MessageDigest.getInstance("SHA-1");
            md.update(BigIntegers.asUnsignedByteArray(mS));
            // K = H(S) is carried in the verify message and is also used for the proof and in
            // VerifyAuth.
            verify.setK(md.digest());
            
            md.update(BigIntegers.asUnsignedByteArray(N));
            byte[] N_hash =  md.digest();
            md.update(BigIntegers.asUnsignedByteArray(g));
            byte[] g_hash =  md.digest();
            
            // Both digests are 20 bytes, so N_hash becomes H(N) xor H(g) in place.
            for (int i = 0 ; i < N_hash.length ; ++i) {
                N_hash[i] ^= g_hash[i];
            }
            md.update(mClientId.getBytes());
            byte[] clientIdHash = md.digest();

            // M = H(H(N) xor H(g), H(I), salt, A, B, K); the last digest() call reset the digest,
            // so these updates start a fresh hash.
            md.update(N_hash);
            md.update(clientIdHash);
            md.update(response.getS());
            
            md.update(BigIntegers.asUnsignedByteArray(mA));
            
            md.update(response.getB());
            md.update(verify.getK());
            verify.setM(md.digest());
        } catch (NoSuchAlgorithmException e) {
            verify = null;
        }
        
        return verify;
    }
    
    /**
     * Recomputes H(A || M || K) from this client's values and compares it byte by byte with the
     * server's AMK; a mismatch or missing SHA-1 gives false.
     */
    boolean VerifyAuth(AuthVerify verify, AuthVerifyResponse response)
    {
        boolean result = false;
        try {
        	MessageDigest md = MessageDigest.getInstance("SHA-1");
        	md.update(BigIntegers.asUnsignedByteArray(mA));
            md.update(verify.getM());
            md.update(verify.getK());
            byte[] digest = md.digest();
            byte[] expected = response.getAMK();
            result = Arrays.equals(digest, expected);
        }
        catch(NoSuchAlgorithmException e) {
            result = false;
        }
        return result;
    }
}
