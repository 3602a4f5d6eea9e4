/*
 * Builds the JSON body for each request type and wraps the fields in a top-level data object, such
 * as {"data":{"email":...}} for type 3. Type 1 sends credentials and device details. Type 2 sends
 * profile fields, with height and weight converted to cm and kg. Type 3 sends only an email. An
 * unknown type or a JSONException yields an empty string.
 */
package com.evlelor.webservice;

import android.util.Log;

import com.evlelor.model.UserProfileModel;
import com.evlelor.model.WebRequestModel;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceRequest {
	public WebServiceRequest() {
		Log.e("Init", "WebServiceRequest");
	}

	public String getWebServiceJsonRequest(WebRequestModel webrequestmodel) {
		String request = "";
		JSONObject inObj = new JSONObject();
		JSONObject Jsondata = new JSONObject();

		switch (webrequestmodel.getWebRequestType()) {
		case 1:

			try {
				// The email is sent under the username key.
				Jsondata.put("username", webrequestmodel.getEmail());
				Jsondata.put("password", webrequestmodel.getPassword());
				Jsondata.put("devicetype", webrequestmodel.getDevicetype());
				Jsondata.put("phonetype", webrequestmodel.getPhonetype());
				Jsondata.put("androidosversion", webrequestmodel.getAndroidversion());
				Jsondata.put("fitkatversion", webrequestmodel.getFitkatversion());
				inObj.put("data", Jsondata);
				Log.e("Tag", "Json for login built");
				request = inObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				UserProfileModel profilemodel = webrequestmodel
						.getUserprofilemodel();
				Jsondata.put("password", profilemodel.getPassword());
				Jsondata.put("fname", profilemodel.getFirstName());
				Jsondata.put("lname", profilemodel.getLastName());
				Jsondata.put("email", profilemodel.getEmail());
				Jsondata.put("gender", profilemodel.getGender());
				// height given as feet'inches" is sent in centimetres
				if(profilemodel.getHeightUnit()!=null&&profilemodel.getHeightUnit().equalsIgnoreCase("in"))
				{
					// A height like 5'10" splits into 5 and 10, giving 70 inches and 70 * 2.54 =
					// 177.8, which is truncated to 177 cm. A value without the inch part, such as
					// 5', leaves one element and throws ArrayIndexOutOfBoundsException, which is
					// not caught here.
					String[] heightinfeet = profilemodel.getHeight().split("'");
					String[] heightinInch = heightinfeet[1].split("\"");
					int totalinch = Integer.valueOf(heightinfeet[0]) * 12 + Integer.valueOf(heightinInch[0]);
					int Heightincm = (int) (totalinch * 2.54);
					Jsondata.put("height", Heightincm);
				}else
				{
					Jsondata.put("height", profilemodel.getHeight());
				}
				// weight in pounds is sent in kilograms
				if(profilemodel.getWeightUnit()!=null&&!profilemodel.getWeightUnit().equalsIgnoreCase("kg"))
				{
					// Any unit other than kg is taken as pounds: 150 lb gives 68.04, which format
					// turns into 68. A non-integer weight string throws NumberFormatException out
					// of this method.
					double doubleweightKg = Integer.valueOf(profilemodel.getWeight()) * 0.45359237;
					int intweightKg = (int) Math.round(format(doubleweightKg));
					Jsondata.put("weight", intweightKg);
				}else{
					Jsondata.put("weight", profilemodel.getWeight());
				}
				
				Jsondata.put("birthdate", profilemodel.getDOB());
				Jsondata.put("profilepic", webrequestmodel.getBase64Profile());

				inObj.put("data", Jsondata);
				Log.e("Tag", "Json for registration built");
				request = inObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				Jsondata.put("email", webrequestmodel.getEmail());
				inObj.put("data", Jsondata);
				Log.e("Tag", "Json for Forgot password = " + inObj);
				request = inObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		return request;
	}

	/**
	 * Drops the fraction by formatting with the pattern ###, which rounds half-even, so 68.5
	 * becomes 68 and 69.5 becomes 70. Zero returns -1, so a weight of 0 lb is sent as -1.
	 */
	private static double format(double toBeFormated) {
		double d;
		if (toBeFormated != 0) {
			DecimalFormat df = new DecimalFormat("###");
			String doubleInString = df.format(toBeFormated);
			d = Double.parseDouble(doubleInString);
		} else {
			d = -1;
		}
		return d;
	}

}
