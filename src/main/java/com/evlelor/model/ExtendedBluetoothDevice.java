/*
 * Pairs a Bluetooth device with its scan data and treats two pairs as equal by device address,
 * with a helper whose equals matches a bare address string against a pair.
 */
package com.evlelor.model;

import android.bluetooth.BluetoothDevice;

public class ExtendedBluetoothDevice{
	
	public BluetoothDevice device;
	public ScanDataModel model;
	
	public ExtendedBluetoothDevice(ScanDataModel scanmodel,BluetoothDevice device){
		this.device = device;
		this.model=scanmodel;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equal when both devices report the same address, whatever their scan data holds.
		if(o instanceof ExtendedBluetoothDevice)
			return (device.getAddress().equals(((ExtendedBluetoothDevice)o).device.getAddress()));
		else {
			return super.equals(o);
		}
	}
	
	
	public static class AddressComparator {
		public String address;
	    @Override
	    public boolean equals(Object o) {
	        if(o instanceof ExtendedBluetoothDevice) 
	            return (address.equals(((ExtendedBluetoothDevice) o).device.getAddress()));
	        else 
	            return super.equals(o);
	    }
	}
}
