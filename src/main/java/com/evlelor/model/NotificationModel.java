/*
 * Holds nine separate int flags, one per forwarded category, each read and written only through
 * its plain getter and setter. The setters store any int without checks, so keeping the values to
 * 1 or 0 is left to the callers.
 */
package com.evlelor.model;

/**  @file NotificationModel.java
 *   @brief Which phone notifications are forwarded to the Ultimo band: 1 on, 0 off.
 */
public class NotificationModel {

	private int call;
	/**
	 * Kept apart from call, so incoming and missed calls can be switched on and off independently.
	 */
	private int missedcall;
	private int message;
	private int email;
	private int facebook;
	private int twitter;
	private int whatsapp;
	private int line;
	private int wechat;

	public int getCall() {
		return call;
	}
	public void setCall(int call) {
		this.call = call;
	}
	public int getMissedcall() {
		return missedcall;
	}
	public void setMissedcall(int missedcall) {
		this.missedcall = missedcall;
	}
	public int getMessage() {
		return message;
	}
	public void setMessage(int message) {
		this.message = message;
	}
	public int getEmail() {
		return email;
	}
	public void setEmail(int email) {
		this.email = email;
	}
	public int getFacebook() {
		return facebook;
	}
	public void setFacebook(int facebook) {
		this.facebook = facebook;
	}
	public int getTwitter() {
		return twitter;
	}
	public void setTwitter(int twitter) {
		this.twitter = twitter;
	}
	public int getWhatsapp() {
		return whatsapp;
	}
	public void setWhatsapp(int whatsapp) {
		this.whatsapp = whatsapp;
	}
	public int getLine() {
		return line;
	}
	public void setLine(int line) {
		this.line = line;
	}
	public int getWechat() {
		return wechat;
	}
	public void setWechat(int wechat) {
		this.wechat = wechat;
	}
}
