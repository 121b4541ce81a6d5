package com.obtazo.android.neroconnect.neroconnect;

/**
 * Represents a frame of the tunnel protocol
 */
public class TunnelProtocolFrame {

	/**
	 *  service type of the frame
	 */
	public byte serviceType;
	
	/**
	 *  command type of the frame
	 */
	public byte commandType; 
	
	public long channelId;
	
	/**
	 * size of the packet
	 */
	public int payloadSize;
	
	/**
	 * packed information
	 */
	public byte[] payload; 
	
	/**
	 * payloadSize is the number of payload bytes that get written, not the array length. Both the
	 * array length and payloadSize are checked here.
	 */
	public TunnelProtocolFrame(byte serviceType, byte commandType,
			long channelId, byte[] payload, int payloadSize) {
		this.serviceType = serviceType;
		this.commandType = commandType;
		this.channelId = channelId;		
		this.payload = payload;
		this.payloadSize = payloadSize;
		if ((payload != null && payload.length > 65536) || payloadSize > 65535)
			throw new IllegalArgumentException(
					"The buffer-size is greater than maximal size of the packet.");
	}
}
