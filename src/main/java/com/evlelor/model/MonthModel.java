package com.evlelor.model;

/** @file MonthModel.java
 *   @brief 월 이름과 번호를 보관하는 Model Class
 */
public class MonthModel {
	/**
	 * Defaults to an empty name and zero until set; no month range is enforced.
	 */
	private String monthname = "";
	private int monthnumber = 0;
	
	public String getMonthname() {
		return monthname;
	}
	public void setMonthname(String monthname) {
		this.monthname = monthname;
	}
	public int getMonthnumber() {
		return monthnumber;
	}
	public void setMonthnumber(int monthnumber) {
		this.monthnumber = monthnumber;
	}
}
