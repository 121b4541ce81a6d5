package com.obtazo.mobilesync.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Receives the events of a {@link BtConnPoint}, posted on the events handler given to it.
 */
public interface IBtConnPointListener {

	void discoveryStarted();

	void deviceFound(BluetoothDevice device);

	/**
	 * @param devices the devices found since discovery started; null when it ended before it
	 *                started
	 */
	void discoveryEnded(List<BluetoothDevice> devices);

	/**
	 * @param state one of BtConnPoint's STATE_ values
	 */
	void stateChanged(int state);

	void bluetoothDiscoverable(boolean discoverable);
}
