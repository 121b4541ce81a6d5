/*
 * Parses the server's answer to the verification step: a length-prefixed byte array followed by
 * the port on which Connect opens its message channel. Instances come only from readObject, which
 * returns null when the input is short or malformed.
 */
package com.obtazo.airborne.client.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class AuthVerifyResponse 
{
	private byte[] mAMK = null;
	private int mPort = 0;
	
	private AuthVerifyResponse()
	{
	}
	
	private AuthVerifyResponse( byte[] amk, int port)
	{
		mAMK = amk;
		mPort = port;
	}	
	
	public final byte[] getAMK()
	{
		return mAMK;
	}
	
	public final int getPort()
	{
		return mPort;
	}		
	
	/**
	 * Reads an int length, that many bytes, then an int port; any IOException, including a
	 * negative length or an early end of input, yields null instead of throwing.
	 */
	public static AuthVerifyResponse readObject(DataInput input)
	{
		AuthVerifyResponse verify_response = null;
		byte[] amk;
		int port;
		
		try
		{			
			amk = readBytes(input, input.readInt());
			
			port = input.readInt();

			verify_response = new AuthVerifyResponse(amk, port);
		}
		catch (IOException e)
		{
		}					
		
		return verify_response;

	}
	
	/**
	 * Reads in chunks of at most 8192 bytes, so a large declared length grows the buffer only as
	 * data arrives: 20000 gives reads of 8192, 8192 and 3616, and 0 gives an empty array.
	 */
	private static byte[] readBytes(DataInput input, int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid length: " + length);
		
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0)
		{
			int n = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
