package com.obtazo.android.neroconnect.backgroundservice.interfacecontroller;

import java.net.InetAddress;

/**
 * A mutable pair of state and address. Instances can be shared between a controller, Master and
 * listeners, so changing the fields affects every holder.
 */
public class InterfaceStatus {
	/** State unknown - initial state */
	public final static int STATE_UNKNOWN = 0;
	/** State unavailable - disconnected, failed, not initialized, ... */
	public final static int STATE_UNAVAILABLE = 1;
	/** State deactivating - the controller is in the process of disabling the interface - wait */
	public final static int STATE_DEACTIVATING = 2;
	/** State activating - the controller is in the process of enabling the interface - wait */
	public final static int STATE_ACTIVATING = 3;
	/** State available - connected, active, ready for use... */
	public final static int STATE_AVAILABLE = 4;

	public InetAddress mAddress;
	/**
	 * One of the STATE_* values. A higher number ranks higher when Master.getStatus merges several
	 * interfaces.
	 */
	public int mState;

	public InterfaceStatus() {
	}

	public InterfaceStatus(int state, InetAddress addr) {
		mState = state;
		mAddress = addr;
	}

	public InterfaceStatus(InterfaceStatus copy) {
		mState = copy.mState;
		mAddress = copy.mAddress;
	}

	/**
	 * Returns a new instance each call, so callers may change its fields freely.
	 */
	static InterfaceStatus getDefaultStatus() {
		return new InterfaceStatus(InterfaceStatus.STATE_UNKNOWN, null);
	}
}
