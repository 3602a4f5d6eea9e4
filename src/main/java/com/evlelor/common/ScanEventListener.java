/*
 * Receives each name-matched device found while no address is remembered.
 */
package com.evlelor.common;

import android.bluetooth.BluetoothDevice;

import com.evlelor.model.ScanDataModel;

public interface ScanEventListener {
	void onScanDevices(ScanDataModel scanData , BluetoothDevice btdevice);
}
