package com.obtazo.android.neroconnect.backgroundservice.interfacecontroller;

import android.util.Log;

import java.util.HashMap;

/**
 * Interface each interface controller has to implement
 *
 */
public interface InterfaceController {
	// Define Interface types
	public static final int INTERFACE_USB = 0x01;
	/**
	 * Each type is one distinct bit, so types combine into masks. Master walks the bits by
	 * doubling from INTERFACE_USB, so a new type must be the next power of two and must also be
	 * added to INTERFACE_MASKALL.
	 */
	public static final int INTERFACE_WIFI = 0x02;
	public static final int INTERFACE_BLUETOOTH = 0x04;
	public static final int INTERFACE_NEROCONNECT = 0x08;
	/**
	 * 0x01|0x02|0x04|0x08 = 0x0F. The Master loops run while the bit is below this value, visiting
	 * 1, 2, 4 and 8, and stop at 16.
	 */
	public static final int INTERFACE_MASKALL = (INTERFACE_USB | INTERFACE_WIFI
			| INTERFACE_BLUETOOTH | INTERFACE_NEROCONNECT);

	public String getName();

	public boolean requiresSsdp();

	public void setListener(OnStateChangeListener l);

	/**
	 * Should start an active scan for UPnP MediaServers
	 */
	public void triggerScan();

	/**
	 * If supported by device hardware
	 * 
	 * @return True, if supported
	 */
	public boolean isSupported();

	/**
	 * Free acquired resources
	 */
	public void onCleanup();

	/**
	 * Hold an exclusive lock on interface hardware
	 */
	public void getHardwareLock();

	/**
	 * Release an exclusive hold on interface hardware
	 */
	public void releaseHardwareLock();

	/**
	 * Disable interface by software
	 */
	public void disableInterface();

	/**
	 * Enable interface by software
	 * 
	 * @return True, if enabled by software
	 */
	public boolean enableInterface();

	/**
	 * Check if interface was enabled by software
	 * 
	 * @return True, if enabled by software
	 */
	public boolean isEnabled();

	/**
	 * Enables hardware
	 * 
	 * @return True, if hardware was enabled by software
	 */
	public boolean enableHardware();

	/**
	 * Disables hardware
	 */
	public void disableHardware();

	/**
	 * Check if hardware was enabled by software
	 * 
	 * @return True, if hardware enabled by software
	 */
	public boolean isHardwareEnabled();

	/**
	 * Check if interface hardware is available
	 * 
	 * @return True, if available
	 */
	public boolean isHardwareAvailable();

	/**
	 * Check if interface hardware can be en-/disabled
	 * 
	 * @return True, if it can be en-/disabled by software
	 */
	public boolean canEnableHardware();

	/**
	 * Get the interface status
	 * 
	 * @return the current interface status
	 */
	public InterfaceStatus getStatus();

	public void notifyUsbChanged(boolean isUsbEnabled);

	public void notifyWiFiChanged(boolean wifiEnabled);

	/**
	 * Interface for callback that reports state changes of controlled
	 * interfaces
	 * 
	 * @param interfaceType
	 * @param status
	 * @param networkChanged
	 */
	interface OnStateChangeListener {
		/**
		 * Master passes networkChanged true when enableInterfaces fails to enable an interface.
		 * BluetoothController always passes false.
		 */
		public void onStateChange(int interfaceType, InterfaceStatus status,
				boolean networkChanged);
	}

	/**
	 * Main class interface controller master uses to handle interface
	 * controllers that manipulate hardware interfaces
	 * 
	 */
	public static class Master {
		private static final String LOG_TAG = InterfaceController.class
				.getSimpleName();
		private final OnStateChangeListener mOnChangedListener;
		/**
		 * Keyed by interface type. The mask methods look up single INTERFACE_* bits, so a
		 * controller stored under any other key is reached only by exact-key calls and by loops
		 * over all entries.
		 */
		private final HashMap<Integer, InterfaceController> mController;

		/**
		 * Construct Master InterfaceController to control hardware interfaces
		 * 
		 * @param onChangedListener
		 */
		public Master(OnStateChangeListener onChangedListener) {
			this.mOnChangedListener = onChangedListener;
			mController = new HashMap<Integer, InterfaceController>();
		}

		/**
		 * Free acquired resources
		 */
		public synchronized void onCleanup() {
			// Make sure no interface stays locked
			unlockInterfaces();
			// unlockInterfaces() has already released every lock, so each controller gets
			// releaseHardwareLock twice and must tolerate a repeated release.
			for (int res_id : mController.keySet()) {
				InterfaceController c = mController.get(res_id);
				if (c != null) {
					// Release any lock on hardware
					c.releaseHardwareLock();
					// Do other cleanup
					c.onCleanup();
				}
			}
			// Cleared after cleanup, so later calls find no controllers until new ones are added.
			mController.clear();
		}

		/**
		 * Add new interface controller
		 * 
		 * @param iface
		 *            Interface controller to add
		 * @return True if controller has been added
		 */
		public synchronized boolean add(int res_id, InterfaceController iface) {
			// check for addition of existing interface
			if (mController.containsKey(res_id)) {
				Log.w(LOG_TAG, "Controller it trying to register for"
						+ " registered interface type " + res_id + " - refused.");
				// The refused controller is cleaned up here and must not be reused after a false
				// return. The controller already registered for that type is kept.
				iface.onCleanup();
				return false;
			}
			// add to list of registered interfaces
			mController.put(res_id, iface);
			// make interface controller execute events on master's listener
			iface.setListener(mOnChangedListener);
			return true;
		}

		public synchronized void remove(int res_id) {
			InterfaceController ic = mController.get(res_id);
			if (ic != null) {
				// The controller is cleaned up before it is dropped from the map.
				ic.onCleanup();
				mController.remove(res_id);
			}
		}

		public String getName(int flags) {
			// Any value above 0x0F is reported as undefined. Zero means no interface.
			if (flags > INTERFACE_MASKALL) {
				return "Undefined[" + flags + "]";
			} else if (flags == 0) {
				return "---";
			}
			// When the whole value is a registered key, the name is returned without brackets, for
			// example "BT" for 0x04.
			InterfaceController c = mController.get(flags);
			if (c != null) {
				// Interface flag maps exactly to position in mController
				return c.getName();
			}
			// Example: flags 0x05 with only Bluetooth registered gives "[1,BT,]". Unregistered
			// bits show their number, and a trailing comma is kept.
			StringBuffer str = new StringBuffer("[");
			for (int bm = INTERFACE_USB; bm < INTERFACE_MASKALL; bm *= 2) {
				if ((flags & bm) != 0) {
					c = mController.get(bm);
					str.append((c != null) ? c.getName() : (bm + ""));
					str.append(",");
				}
			}
			return str.append("]").toString();
		}

		/**
		 * Get overall status of the given interfaces
		 * 
		 * @param flags
		 *            Combination of INTERFACE_* constants
		 * @return Object with current status, or the default status, if no
		 *         interface registered
		 */
		public synchronized InterfaceStatus getStatus(int flags) {
			Log.d(LOG_TAG, "Get status...");
			// Placeholder holding overall interface status
			InterfaceStatus ret = InterfaceStatus.getDefaultStatus();
			// Count number of interfaces - needed to determine if address is
			// valid
			int cnt = 0;
			// Counts requested bits whether or not a controller is registered for them. For 0x06
			// cnt is 2, so the address is null even if only one of those is registered.
			for (int bm = INTERFACE_USB; bm < INTERFACE_MASKALL; bm *= 2) {
				if ((flags & bm) != 0) {
					cnt++;
				}
			}
			for (int bm = INTERFACE_USB; bm < INTERFACE_MASKALL; bm *= 2) {
				if ((flags & bm) != 0) {
					InterfaceController ic = mController.get(bm);
					if (ic != null) {
						InterfaceStatus c = ic.getStatus();
						Log.v(LOG_TAG, ic.getName() + " status: " + c.mState);
						// copy status object of all that should be
						// queried
						if (c.mState > ret.mState) {
							ret.mState = c.mState;
						}
						// If there is only one interface requested,
						// we return a valid address
						if (cnt == 1) {
							ret.mAddress = c.mAddress;
						} else {
							ret.mAddress = null;
						}
					}
				}
			}
			// A new object each call. mState is copied, and mAddress refers to the same address
			// object as the controller's.
			return ret;
		}

		/**
		 * Get interface status
		 * 
		 * @param flags
		 *            Exactly one INTERFACE_* constants
		 * @return Object with current status, or the default status, if
		 *         interface not registered
		 */
		public synchronized InterfaceStatus getInterfaceStatus(int flags) {
			// Expects exactly one bit. A combined mask normally matches no key and yields the
			// default status. Otherwise the controller's own object is returned, and for
			// BluetoothController that is its live mStatus.
			InterfaceController ic = mController.get(flags);
			return ((ic != null) ? ic.getStatus() : InterfaceStatus
					.getDefaultStatus());
		}

		/**
		 * Enable interfaces -> interface-controller status change event -
		 * requires and onStateChange listener to be set
		 * 
		 * @param interfaceTypes
		 *            Combination of INTERFACE_* constants
		 * @return Mask of successfully enabled interfaces
		 */
		public int enableInterfaces(int interfaceTypes) {
			Log.d(LOG_TAG, "Enable interfaces " + interfaceTypes);
			int ret = 0;
			// Walk thru all "individual" interfaces and enable each
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if (ic != null) {
						boolean rc = ic.enableInterface();
						Log.v(LOG_TAG,
								"Enable interface " + ic.getName() + ": "
										+ (rc ? "true" : "false (disabled)"));
						if (rc) {
							ret |= i;
						} else {
							// On failure the master's listener is told right away that the type is
							// UNAVAILABLE. A null listener given to the constructor makes this
							// throw.
							mOnChangedListener.onStateChange(i,
									new InterfaceStatus(
											InterfaceStatus.STATE_UNAVAILABLE,
											null), true);
						}
					}
				}
			}
			// Types with no registered controller never appear in the result.
			return ret;
		}

		/**
		 * Disable software interfaces
		 * 
		 * @param interfaceTypes
		 *            Combination of INTERFACE_* constants
		 */
		public synchronized void disableInterfaces(int interfaceTypes) {
			Log.d(LOG_TAG, "Enable interfaces " + interfaceTypes);
			// Walk thru all "individual" interfaces and disable (by software)
			// each individual
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if (ic != null) {
						Log.v(LOG_TAG, "Disable interface " + ic.getName() + " .");
						ic.disableInterface();
					}
				}
			}
		}

		/**
		 * Poll enabled Interfaces
		 *  
		 * @param interfaceTypes
		 * 
		 * @return connected INTERFACE_*
		 */
		public int getEnabledInterfaces(int interfaceTypes) {
			Log.d(LOG_TAG, "Get enabled interfaces " + interfaceTypes);
			int ret = 0;
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if (ic != null) {
						boolean rc = ic.isEnabled();
						Log.v(LOG_TAG, "Interface " + ic.getName() + " is "
								+ (rc ? "en" : "dis") + "abled.");
						if (rc) {
							ret |= i;
						}
					}
				}
			}
			return ret;
		}

		public boolean isHardwareAvailable(int interfaceTypes) {
			boolean ret = false;
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if (ic != null) {
						boolean rc = ic.isHardwareAvailable();
						ret |= rc;
						Log.v(LOG_TAG, "Is hardware available? - "
								+ ic.getName() + ": " + rc);
					}
				}
			}
			// True if at least one requested, registered controller has hardware. False when none
			// is registered.
			return ret;
		}

		/**
		 * Enable interface hardware
		 * 
		 * @param interfaceTypes
		 *            Mask of INTERFACE_* constants
		 * @return Mask of interfaces whose hardware was enabled
		 */
		public int enableInterfaceHardware(int interfaceTypes) {
			int ret = 0;
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if (ic != null) {
						boolean rc = false;
						// Hardware that cannot be switched by software is counted as not enabled,
						// even if it is already on.
						if (ic.canEnableHardware()) {
							rc = ic.enableHardware();
							Log.v(LOG_TAG,
									"Enable hardware " + ic.getName() + ": "
											+ rc);
						} else {
							Log.d(LOG_TAG,
									"Can't enable " + ic.getName()
											+ " hardware.");
						}
						if (rc) {
							ret |= i;
						}
					}
				}
			}
			return ret;
		}

		/**
		 * disable interface hardware
		 * 
		 * @param interfaceTypes
		 *            Combination of INTERFACE_* constants
		 */
		public void disableInterfaceHardware(int interfaceTypes) {
			// Walk thru all "individual" interfaces and disable each
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if (ic != null) {
						if (ic.canEnableHardware()) {
							Log.v(LOG_TAG, "Disable " + ic.getName()
									+ " hardware.");
							ic.disableHardware();
						} else {
							Log.d(LOG_TAG,
									"Can't disable " + ic.getName()
											+ " hardware.");
						}
					}
				}
			}
		}

		/**
		 * Checks hardware enabled state for all InterfaceControllers
		 * 
		 * @param interfaceType
		 *            Type of interface
		 * @return True, if the hardware of any registered interface is enabled
		 */
		public boolean isHardwareEnabled(int interfaceType) {
			boolean ret = false;
			for (int res_id : mController.keySet()) {
				InterfaceController c = mController.get(res_id);
				if (c != null) {
					boolean rc = c.isHardwareEnabled();
					// Interface state true if one of the interface controllers
					// reports true
					ret |= rc;
					Log.v(LOG_TAG, c.getName() + " hardware "
							+ (rc ? "en" : "dis") + "abled.");
				}
			}
			return ret;
		}

		/**
		 * Request an exclusive hold on interface hardware
		 * 
		 * @param interfaceTypes
		 *            Combination of INTERFACE_* constants
		 */
		public synchronized void lockInterfaces(int interfaceTypes) {
			Log.d(LOG_TAG, "Lock interfaces " + interfaceTypes);
			// Walk thru all "individual" interfaces and lock each
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if (ic != null) {
						Log.v(LOG_TAG, "Get " + ic.getName() + " lock.");
						ic.getHardwareLock();
					}
				}
			}
		}

		/**
		 * Release exclusive hold on interface hardware
		 * 
		 * @param interfaceTypes
		 *            Combination of INTERFACE_* constants
		 */
		public synchronized void unlockInterfaces(int interfaceTypes) {
			Log.d(LOG_TAG, "Unlock interfaces " + interfaceTypes);
			// Walk thru all "individual" interfaces and unlock each
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if (ic != null) {
						Log.v(LOG_TAG, "Release " + ic.getName() + " lock.");
						ic.releaseHardwareLock();
					}
				}
			}
		}

		/**
		 * Release exclusive hold on interface hardware
		 */
		public synchronized void unlockInterfaces() {
			Log.d(LOG_TAG, "Enable all interfaces");
			// Releases every registered controller, including ones stored under keys that are not
			// single bits.
			for (int res_id : mController.keySet()) {
				InterfaceController c = mController.get(res_id);
				Log.v(LOG_TAG, "Get " + c.getName() + " lock.");
				c.releaseHardwareLock();
			}
		}

		/**
		 * Ask interface controllers to initiate an active scan for MediaServers
		 */
		public synchronized void triggerScan(int interfaceTypes) {
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if (ic != null) {
						Log.v(LOG_TAG, "Trigger scan on " + ic.getName() + ".");
						ic.triggerScan();
					}
				}
			}
		}

		public synchronized int isSupported(int interfaceTypes) {
			int ret = 0;
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if ((ic != null) && (ic.isSupported())) {
						// Adding is the same as OR-ing because each bit is visited once. With all
						// of 0x0F requested and only Bluetooth supported, the result is 0x04.
						ret += i;
					}
					Log.v(LOG_TAG, "Is " + ((ic != null) ? ic.getName() : (i + "")) + " supported? "
							+ ((ret & i) != 0));
				}
			}
			return ret;
		}

		public synchronized int requiresSsdp(int interfaceTypes) {
			int ret = 0;
			for (int i = INTERFACE_USB; i < INTERFACE_MASKALL; i *= 2) {
				if ((interfaceTypes & i) != 0) {
					InterfaceController ic = mController.get(i);
					if ((ic != null) && ic.requiresSsdp()) {
						// Returns the mask of requested types whose controller needs SSDP.
						// Bluetooth never contributes.
						ret += i;
					}
					Log.v(LOG_TAG, "Does " + ((ic != null) ? ic.getName() : (i + "")) + " require SSDP? "
							+ ((ret & i) != 0));
				}
			}
			return ret;
		}

		public void notifyUsbChanged(boolean isUsbEnabled) {
			Log.d(LOG_TAG,
					"Notify all interface contollers that USB changed. (connected: "
							+ isUsbEnabled + ")");
			for (int res_id : mController.keySet()) {
				InterfaceController c = mController.get(res_id);
				if (c != null) {
					c.notifyUsbChanged(isUsbEnabled);
				}
			}
		}

		public void notifyWifiEnabledChanged(boolean enabled) {
			Log.d(LOG_TAG,
					"Notify all interface contollers that Wifi enabled state changed. (enabled: "
							+ enabled + ")");
			for (int res_id : mController.keySet()) {
				InterfaceController c = mController.get(res_id);
				if (c != null) {
					c.notifyWiFiChanged(enabled);
				}
			}
		}
	}
}
