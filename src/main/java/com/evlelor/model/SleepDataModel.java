/*
 * Holds one sleep record for a user: date and time strings, a move count, three sleep-time figures
 * and a per-date total. Every field starts at an empty string or 0, so a getter returns null only
 * after a setter has stored null.
 */
package com.evlelor.model;

/** @file SleepDataModel.java
 *   @brief Sleep 데이타를 보관하는 Model Class
 */
public class SleepDataModel {

		private String date="";
		private String time="";
		private int moves=0;
		private String userEmail="";
		private int deepsleeptime=0;
		private int slightsleeptime=0;
		private int sleepwithmoremovetime=0;
		/**
		 * Set on its own, since nothing here derives it from the three sleep times; callers keep
		 * the two consistent.
		 */
		private int perdateTotalmin = 0;
		
		public int getPerdateTotalmin() {
			return perdateTotalmin;
		}
		public void setPerdateTotalmin(int perdateTotalmin) {
			this.perdateTotalmin = perdateTotalmin;
		}
		public int getDeepsleeptime() {
			return deepsleeptime;
		}
		public void setDeepsleeptime(int deepsleeptime) {
			this.deepsleeptime = deepsleeptime;
		}
		public int getSlightsleeptime() {
			return slightsleeptime;
		}
		public void setSlightsleeptime(int slightsleeptime) {
			this.slightsleeptime = slightsleeptime;
		}
		public int getSleepwithmoremovetime() {
			return sleepwithmoremovetime;
		}
		public void setSleepwithmoremovetime(int sleepwithmoremovetime) {
			this.sleepwithmoremovetime = sleepwithmoremovetime;
		}
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public int getMoves() {
			return moves;
		}
		public void setMoves(int moves) {
			this.moves = moves;
		}

		public String getUserEmail() {
			return userEmail;
		}
		public void setUserEmail(String userEmail) {
			this.userEmail = userEmail;
		}
}
