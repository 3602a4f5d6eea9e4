package com.evlelor.model;

/**  @file GuardianModel.java
 *   @brief A person the SOS texts go to, kept per user e-mail.
 */
public class GuardianModel {

	private String email;
	private String name;
	private String phone;

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
}
