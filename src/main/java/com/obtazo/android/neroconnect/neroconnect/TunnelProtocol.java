package com.obtazo.android.neroconnect.neroconnect;

/**
 * Defines the service and command types of the tunnel protocol frames.
 */
public class TunnelProtocol {
	
	/**
	 *  Initialisation service type
	 */
	public static final byte ServiceType_INITIALISATION = 0x01;
	/**
	 *  Proxy tunneling service type        
	 */
	public static final byte ServiceType_PROXYTUNNELING = 0x02;

	/**
	 *  Command for opening a connection
	 */
	public static final byte Command_OPEN = 0x02;
	/**
	 *  Unknown command
	 */
	public static final byte Command_UNKNOWN = 0x00;
	/**
	 *  Command for a message
	 */
	public static final byte Command_MSG = 0x03;
	/**
	 *  Command for closing a connection
	 */
	public static final byte Command_CLOSE = 0x04;
}
