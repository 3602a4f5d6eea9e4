/*
 * Holds one BLE scan hit: the Android device, its signal strength (RSSI) and the raw scan record
 * bytes, with plain getters and setters.
 */
package com.tortavia.clingsdk.bleservice;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo {

    private BluetoothDevice device;
    private int rssi;
    private byte[] scanCode;

    public byte[] getArrScancode() {
        return scanCode;
    }

    public BluetoothDevice getmBleDevice() {
        return device;
    }

    public int getmRssi() {
        return rssi;
    }

    /**
     * Matching delegates to BluetoothDevice.equals on the stored device, which must be set first.
     */
    public boolean isDeviceMatched(BluetoothDevice device) {
        return this.device.equals(device);
    }

    public void setArrScancode(byte[] scanCode) {
        this.scanCode = scanCode;
    }

    public void setmBleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setmRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return String.format("Device: %s, rssi: %d", device.getName(), rssi);
    }
}
