package com.evlelor.model;

/**  @file ReminderModel.java
 *   @brief An interval reminder (water, move or pill): every "every" (HH:mm) from startTime to
 *   endTime.
 */
public class ReminderModel {

	/**
	 * Set by DBHelper on read. Interval and named reminders draw their ids from one sequence, so
	 * an alarm's reminderId tells which kind it belongs to.
	 */
	private int id;
	private String email;
	/**
	 * "water", "move" or "pill".
	 */
	private String reminderType;
	private String every;
	private String startTime;
	private String endTime;
	private boolean reminderSet;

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
	public String getReminderType() {
		return reminderType;
	}
	public void setReminderType(String reminderType) {
		this.reminderType = reminderType;
	}
	public String getEvery() {
		return every;
	}
	public void setEvery(String every) {
		this.every = every;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public boolean isReminderSet() {
		return reminderSet;
	}
	public void setReminderSet(boolean reminderSet) {
		this.reminderSet = reminderSet;
	}
}
