package com.evlelor.model;

import java.io.Serializable;

/**  @file UserProfileModel.java
 *   @brief The app user's profile. Serializable, since BlankActivity passes it as an Intent extra.
 */
public class UserProfileModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	private String email;
	private String password;
	private String gender;
	/**
	 * Height is whole centimetres with unit "cm", or feet'inches" (e.g. 5'10") with unit "in".
	 * Weight is a whole number with unit "kg" or "lbs".
	 */
	private String height;
	private String heightUnit;
	private String weight;
	private String weightUnit;
	private String DOB;
	private String imagePath;
	/**
	 * A profile from login carries no distance or calorie-basis unit, so these start at "km" and
	 * "bmr" (the other values are "miles" and "bmrdaily").
	 */
	private String distanceUnit = "km";
	private String BMRUnit = "bmr";

	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getHeightUnit() {
		return heightUnit;
	}
	public void setHeightUnit(String heightUnit) {
		this.heightUnit = heightUnit;
	}
	public String getWeight() {
		return weight;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	public String getWeightUnit() {
		return weightUnit;
	}
	public void setWeightUnit(String weightUnit) {
		this.weightUnit = weightUnit;
	}
	public String getDOB() {
		return DOB;
	}
	public void setDOB(String dOB) {
		DOB = dOB;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getDistanceUnit() {
		return distanceUnit;
	}
	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}
	public String getBMRUnit() {
		return BMRUnit;
	}
	public void setBMRUnit(String bMRUnit) {
		BMRUnit = bMRUnit;
	}
}
