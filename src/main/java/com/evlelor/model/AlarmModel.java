package com.evlelor.model;

/**  @file AlarmModel.java
 *   @brief One daily system alarm. id is also the PendingIntent request code; reminderId is the
 *   interval or named reminder it belongs to.
 */
public class AlarmModel {

	private int id;
	private int reminderId;
	/**
	 * "HH:mm".
	 */
	private String time;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getReminderId() {
		return reminderId;
	}
	public void setReminderId(int reminderId) {
		this.reminderId = reminderId;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
