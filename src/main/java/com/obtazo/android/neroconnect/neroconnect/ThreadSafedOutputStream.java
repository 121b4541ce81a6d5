/*
 * Writes tunnel frames to a wrapped DataOutputStream as a service byte, a command byte, an
 * eight-byte channel id, a two-byte payload length and then the payload bytes, and passes flush
 * calls straight through.
 */
package com.obtazo.android.neroconnect.neroconnect;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class ThreadSafedOutputStream {
	
	private DataOutputStream outputStream;

	public ThreadSafedOutputStream(DataOutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public synchronized void write(TunnelProtocolFrame frame)
			throws IOException {

		outputStream.writeByte(frame.serviceType);
		outputStream.writeByte(frame.commandType);
		outputStream.writeLong(frame.channelId);
		
		Log.d(ThreadSafedOutputStream.class.getSimpleName(), "write "
				+ frame.payloadSize + " bytes to channel "
				+ frame.channelId);

		// With no payload or a size of zero, only a zero length is written, so every frame still
		// carries the same 12-byte header.
		if (frame.payload != null && frame.payloadSize > 0) {
			outputStream.writeShort(frame.payloadSize);
			outputStream.write(frame.payload, 0, frame.payloadSize);
		} else {
			outputStream.writeShort(0);
		}
	}

	public void flush() throws IOException {
		outputStream.flush();
	}
}
