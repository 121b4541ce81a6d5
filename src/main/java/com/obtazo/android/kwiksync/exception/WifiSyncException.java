/*
 * An exception that carries an error code, stored as the ordinal of a result-code enum. Its
 * display text comes from that code through the application instance, not from the message.
 */
package com.obtazo.android.kwiksync.exception;

import com.obtazo.android.kwiksync.WifiSyncApplication;

public class WifiSyncException extends Exception{

	private static final long serialVersionUID = -7216376493758036071L;

	private Exception mInnerException;
	private int mErrorCode;
	
	public WifiSyncException(WifiSyncServerResultCode code, String message) {
		super(message);
		// Storing the ordinal ties each code number to the enum's declaration order. Reordering
		// the constants changes the numbers.
		this.mErrorCode = code.ordinal();
	}

	public WifiSyncException(WifiSyncServerResultCode code, String message, Exception exception) {
		super(message);
		this.mErrorCode = code.ordinal();
		this.mInnerException = exception;
	}
	
	public WifiSyncException(WifiSyncServerResultCode code) {
		super("");
		this.mErrorCode = code.ordinal();
	}
	
	/**
	 * No code is given here, so mErrorCode stays 0, the same value as the first result-code
	 * constant.
	 */
	public WifiSyncException(String message){
	    super(message);
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * The message passed to the constructor is not used. The text comes entirely from the
	 * application's handling of mErrorCode.
	 */
	@Override
	public String toString(){
		return WifiSyncApplication.getInstance().handleErrorMessage(mErrorCode);
	}
}
