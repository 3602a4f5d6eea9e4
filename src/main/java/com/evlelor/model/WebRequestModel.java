/*
 * Bundles the inputs for one web request: a numeric request type, account credentials and full
 * name, device and app descriptors, a Base64 profile string, a URL and a profile model. Fields are
 * package-private and reached through public accessors; email, password and fullname start empty,
 * the other strings start null and the type starts at 0.
 */
package com.evlelor.model;

public class WebRequestModel {
	/**
	 * UserProfileModel sits in this same package, so it needs no import.
	 */
	UserProfileModel userprofilemodel;
	String password="";
	String email="";
	String fullname ="";
	/**
	 * A numeric type code whose meaning callers set; this class only stores it.
	 */
	int webRequestType;
	String devicetype;
	String phonetype;
	String androidversion;
	String fitkatversion;
	/**
	 * Held as an already encoded string; this class does no encoding or decoding.
	 */
	String base64Profile;
	String url;
	
	public int getWebRequestType() {
		return webRequestType;
	}
	public void setWebRequestType(int webRequestType) {
		this.webRequestType = webRequestType;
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
	public String getFullname() {
		return fullname;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	public UserProfileModel getUserprofilemodel() {
		return userprofilemodel;
	}
	public void setUserprofilemodel(UserProfileModel userprofilemodel) {
		this.userprofilemodel = userprofilemodel;
	}
	public String getDevicetype() {
		return devicetype;
	}
	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}
	public String getPhonetype() {
		return phonetype;
	}
	public void setPhonetype(String phonetype) {
		this.phonetype = phonetype;
	}
	public String getAndroidversion() {
		return androidversion;
	}
	public void setAndroidversion(String androidversion) {
		this.androidversion = androidversion;
	}
	public String getFitkatversion() {
		return fitkatversion;
	}
	public void setFitkatversion(String fitkatversion) {
		this.fitkatversion = fitkatversion;
	}
	public String getBase64Profile() {
		return base64Profile;
	}
	public void setBase64Profile(String base64Profile) {
		this.base64Profile = base64Profile;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
