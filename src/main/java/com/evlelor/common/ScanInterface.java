/*
 * Receives the remembered device once scanning has been stopped for it.
 */
package com.evlelor.common;

import android.bluetooth.BluetoothDevice;

public interface ScanInterface {
	void connectedDevice(BluetoothDevice btdevice);
}
