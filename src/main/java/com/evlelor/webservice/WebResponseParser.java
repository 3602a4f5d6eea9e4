/*
 * Turns a 200 reply body into a WebResponseModel according to the request type. Types 2 and 3 only
 * check the top-level message field. Type 1 also builds a UserProfileModel from the response
 * object and saves any profile picture to external storage. A message equal to Success, ignoring
 * case, marks success; any other message becomes the error text. The model always carries the
 * request type, and for an unknown type or a null body nothing else is filled in.
 */
package com.evlelor.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.evlelor.common.Utils;
import com.evlelor.main.R;
import com.evlelor.model.UserProfileModel;
import com.evlelor.model.WebResponseModel;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WebResponseParser {
	Context context;

	public WebResponseParser() {

	}

	public WebResponseParser(Context con) {
		context = con;
	}

	/**
	 * Profile parsing uses the context parameter, not the field, because the parameter shadows it.
	 */
	public WebResponseModel ParseWebResponse(Context context, String webResponse,
			int requestType, int statusCode) {
		WebResponseModel responseModel = new WebResponseModel();
		responseModel.setWebrequestType(requestType);
		switch (requestType) {
		case 1:
			// Type 1 records the status code whatever the outcome, whereas types 2 and 3 record it
			// only on success.
			responseModel.setStatusCode(statusCode);
			if (webResponse != null) {
				try {
					JSONObject jsonObject = new JSONObject(webResponse);
					if (jsonObject != null) {
						// A body without a message key makes getString throw JSONException, which
						// lands in the catch below.
						String Messagestatus = jsonObject
								.getString("message");
						if (Messagestatus != null
								&& Messagestatus
										.equalsIgnoreCase("Success")) {
							// getUserProfileModel parses the body a second time, and the profile
							// it returns can be null or partly filled even though the status is
							// set to Success here.
							responseModel.setUserprofileModel(getUserProfileModel(context, webResponse));
							responseModel.setStatus("Success");
						} else if (Messagestatus != null) {
							responseModel.setStatus("Fail");
							responseModel.setErrorMessage(Messagestatus);
						} else {
							responseModel.setStatus("Fail");
							responseModel
									.setErrorMessage("Unable to login with this credential");
						}
					}
				} catch (Exception e) {
					// This catches any Exception, including an IllegalArgumentException from
					// Base64 decoding of a malformed profilepic, and reports it with the
					// credential message.
					responseModel.setStatus("Fail");
					responseModel.setErrorMessage("Unable to login with this credential");
				}
			}
			break;
		case 2:
			if (webResponse != null) {
				try {
					JSONObject jsonObject = new JSONObject(webResponse);
					if (jsonObject != null) {
						String Messagestatus = jsonObject
								.getString("message");
						if (Messagestatus != null
								&& Messagestatus
										.equalsIgnoreCase("Success")) {
							// The server's own message is stored, so a reply of SUCCESS keeps that
							// casing, unlike type 1, which writes Success.
							responseModel.setStatus(Messagestatus);
							responseModel.setStatusCode(statusCode);
						} else if (Messagestatus != null) {
							// Types 2 and 3 write FAIL, as WebAsyncTask does, while type 1 writes
							// Fail, so the status text differs in case between types.
							responseModel.setStatus("FAIL");
							responseModel.setErrorMessage(Messagestatus);
						} else {
							responseModel.setStatus("FAIL");
							responseModel
									.setErrorMessage("Unable to process please contact admin for support.");
						}

					}
				} catch (JSONException e) {
					// Only JSONException is caught here, so other runtime exceptions propagate to
					// the caller.
					responseModel.setStatus("FAIL");
					responseModel.setErrorMessage("Unable to process please contact admin for support.");

					e.printStackTrace();
				}
			}
			break;
		case 3:
			if (webResponse != null) {
				try {
					JSONObject jsonObject = new JSONObject(webResponse);
					if (jsonObject != null) {
						String Messagestatus = jsonObject
								.getString("message");
						if (Messagestatus != null
								&& Messagestatus
										.equalsIgnoreCase("Success")) {
							responseModel.setStatus(Messagestatus);
							responseModel.setStatusCode(statusCode);
						} else if (Messagestatus != null) {
							responseModel.setStatus("FAIL");
							responseModel.setErrorMessage(Messagestatus);
						} else {
							responseModel.setStatus("FAIL");
							responseModel
									.setErrorMessage("Unable to send password on email");
						}

					}
				} catch (JSONException e) {
					responseModel.setStatus("FAIL");
					responseModel.setErrorMessage("Unable to send password on email");

					e.printStackTrace();
				}
			}
			break;
		}
		return responseModel;
	}

	/**
	 * Returns null if the body is null or unparsable, or lacks a Success message or a response
	 * object. The model is created before the fields are read, so a missing key such as gender
	 * throws after the names, email and password are set, and that partly filled model is
	 * returned. Height and weight units are fixed to cm and kg.
	 */
	private UserProfileModel getUserProfileModel(Context context, String webresponse) {
		UserProfileModel profileModel = null;
		if (webresponse != null) {
			try {
				JSONObject jsonObject = new JSONObject(webresponse);
				if (jsonObject != null) {
					String status = jsonObject.getString("message");
					if (status != null
							&& status.equalsIgnoreCase("Success")) {
						JSONObject responseobject = jsonObject
								.getJSONObject("response");
						if (responseobject != null) {
							profileModel = new UserProfileModel();
							profileModel.setFirstName(responseobject
									.getString("fname"));
							profileModel.setLastName(responseobject
									.getString("lname"));
							profileModel.setEmail(responseobject
									.getString("email"));
							profileModel.setPassword(responseobject
									.getString("password"));
							profileModel.setGender(responseobject
									.getString("gender"));
							profileModel.setHeight(responseobject
									.getString("height"));
							profileModel.setHeightUnit("cm");
							profileModel.setWeight(responseobject
									.getString("weight"));
							profileModel.setWeightUnit("kg");
							profileModel.setDOB(responseobject
									.getString("birthdate"));

							// profile picture arrives Base64 encoded; store it on external storage
							if (responseobject.getString("profilepic")!=null&&!responseobject
									.getString("profilepic").equalsIgnoreCase("")) {
								// Reached only for a non-empty profilepic; a missing key already
								// threw JSONException in the test above and left the image path
								// unset.
								byte[] imageAsBytes = Base64.decode(responseobject
										.getString("profilepic"), Base64.DEFAULT);
								Bitmap bitmap = BitmapFactory.decodeByteArray(
										imageAsBytes, 0, imageAsBytes.length);
								// decodeByteArray yields null for bytes that are not an image, and
								// then no path is stored and no file is written.
								if (bitmap != null) {
									String strPath = Environment
											.getExternalStorageDirectory()
											+ File.separator
											+ context
													.getResources()
													.getString(
															R.string.FolderPath)
											+ File.separator
											+ context
													.getResources()
													.getString(
															R.string.profile);
									// The path is recorded on the model before Utils.saveImageFile
									// is asked to write the bitmap there.
									profileModel.setImagePath(strPath);
									Utils.saveImageFile(bitmap, strPath);
								}
							}
						}
					}
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return profileModel;

	}

}
