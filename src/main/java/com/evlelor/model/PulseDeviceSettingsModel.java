/*
 * Holds one set of device settings as plain int fields, each behind a getter and a setter that
 * store the value exactly as passed, with no range checks. An instance starts with every field at
 * 0 until its setter runs.
 */
package com.evlelor.model;

/**  @file PulseDeviceSettingsModel.java
 *   @brief Pulse Device 설정된 값을 Set / Get 하는 Model Class
 */
public class PulseDeviceSettingsModel {

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Field order has no effect in Java, so declaring id after its accessors changes nothing.
	 */
	private int id; 
	private int flipWrist;
	private int pressAndHold;
	private int normalAutoOffTime;
	private int heartRateAutoOffTime;
	/**
	 * Day and night interval values come in pairs, and each is stored and read on its own.
	 */
	private int heartRateIntervalDay;
	private int heartRateIntervalNight;
	private int skinIntervalDay;
	private int skinIntervalNight;
	private int enableIdleAlert;
	private int idleAlertWhenInactive;
	/**
	 * Start and end are stored separately, and no relation between them is enforced here.
	 */
	private int startTime;
	private int EndTime;
	public int getFlipWrist() {
		return flipWrist;
	}
	public void setFlipWrist(int flipWrist) {
		this.flipWrist = flipWrist;
	}
	public int getPressAndHold() {
		return pressAndHold;
	}
	public void setPressAndHold(int pressAndHold) {
		this.pressAndHold = pressAndHold;
	}
	public int getNormalAutoOffTime() {
		return normalAutoOffTime;
	}
	public void setNormalAutoOffTime(int normalAutoOffTime) {
		this.normalAutoOffTime = normalAutoOffTime;
	}
	public int getHeartRateAutoOffTime() {
		return heartRateAutoOffTime;
	}
	public void setHeartRateAutoOffTime(int heartRateAutoOffTime) {
		this.heartRateAutoOffTime = heartRateAutoOffTime;
	}
	public int getHeartRateIntervalDay() {
		return heartRateIntervalDay;
	}
	public void setHeartRateIntervalDay(int heartRateIntervalDay) {
		this.heartRateIntervalDay = heartRateIntervalDay;
	}
	public int getHeartRateIntervalNight() {
		return heartRateIntervalNight;
	}
	public void setHeartRateIntervalNight(int heartRateIntervalNight) {
		this.heartRateIntervalNight = heartRateIntervalNight;
	}
	public int getSkinIntervalDay() {
		return skinIntervalDay;
	}
	public void setSkinIntervalDay(int skinIntervalDay) {
		this.skinIntervalDay = skinIntervalDay;
	}
	public int getSkinIntervalNight() {
		return skinIntervalNight;
	}
	public void setSkinIntervalNight(int skinIntervalNight) {
		this.skinIntervalNight = skinIntervalNight;
	}
	public int getEnableIdleAlert() {
		return enableIdleAlert;
	}
	public void setEnableIdleAlert(int enableIdleAlert) {
		this.enableIdleAlert = enableIdleAlert;
	}
	public int getIdleAlertWhenInactive() {
		return idleAlertWhenInactive;
	}
	public void setIdleAlertWhenInactive(int idleAlertWhenInactive) {
		this.idleAlertWhenInactive = idleAlertWhenInactive;
	}
	public int getStartTime() {
		return startTime;
	}
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	public int getEndTime() {
		return EndTime;
	}
	public void setEndTime(int endTime) {
		// No this is needed: the field EndTime and the parameter endTime differ in case, so
		// EndTime here resolves to the field.
		EndTime = endTime;
	}
}
