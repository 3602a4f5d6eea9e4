/*
 * Carries the name, MAC address and RSSI of one scanned device through plain accessors; both
 * strings start null and the RSSI starts at 0.
 */
package com.evlelor.model;

/**  @file ScanDataModel.java
 *   @brief Bluetooth 로 Device 검색할때 지정된 값 설정, Get 모델
 */
public class ScanDataModel {
	
	private String deviceName;
	private String deviceMacaddress;
	/**
	 * Stored as given, with no sign or range check.
	 */
	private int deviceRssi;
	
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getDeviceMacaddress() {
		return deviceMacaddress;
	}
	public void setDeviceMacaddress(String deviceMacaddress) {
		this.deviceMacaddress = deviceMacaddress;
	}
	public int getDeviceRssi() {
		return deviceRssi;
	}
	public void setDeviceRssi(int deviceRssi) {
		this.deviceRssi = deviceRssi;
	}
}
