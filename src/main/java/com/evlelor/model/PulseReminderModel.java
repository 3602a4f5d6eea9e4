package com.evlelor.model;

/**  @file PulseReminderModel.java
 *   @brief A named daily reminder at reminderTime (HH:mm), kept for the Pulse band.
 */
public class PulseReminderModel {

	private int id;
	private String email;
	private String reminderName;
	private String reminderTime;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getReminderName() {
		return reminderName;
	}
	public void setReminderName(String reminderName) {
		this.reminderName = reminderName;
	}
	public String getReminderTime() {
		return reminderTime;
	}
	public void setReminderTime(String reminderTime) {
		this.reminderTime = reminderTime;
	}
}
