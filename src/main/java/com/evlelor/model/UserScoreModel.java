package com.evlelor.model;

/**  @file UserScoreModel.java
 *   @brief One Pulse heart rate and skin temperature reading at time (HH:mm).
 */
public class UserScoreModel {

	private String time;
	private int heartRate;
	private double skinTemp;

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public int getHeartRate() {
		return heartRate;
	}
	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}
	public double getSkinTemp() {
		return skinTemp;
	}
	public void setSkinTemp(double skinTemp) {
		this.skinTemp = skinTemp;
	}
}
