package com.evlelor.model;

/**  @file WebResponseModel.java
 *   @brief Outcome of one web service request, as WebResponseParser and WebAsyncTask fill it.
 */
public class WebResponseModel {

	/**
	 * "Success" on success; "Fail" or "FAIL" otherwise, with errorMessage saying why.
	 */
	private String status;
	private String errorMessage;
	private int statusCode;
	private int webrequestType;
	/**
	 * Set only by a successful login.
	 */
	private UserProfileModel userprofileModel;

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public void setWebrequestType(int webrequestType) {
		this.webrequestType = webrequestType;
	}
	public UserProfileModel getUserprofileModel() {
		return userprofileModel;
	}
	public void setUserprofileModel(UserProfileModel userprofileModel) {
		this.userprofileModel = userprofileModel;
	}
}
