/*
 * Shows a login form, checks that email and password are filled in, and posts them with device
 * details to the login web service through WebAsyncTask, whose reply is handled in onTaskComplete.
 * A successful reply is routed by what the local database already holds. With no stored user, the
 * profile and default goals are saved and device selection opens. If the stored user matches the
 * returned first name and password, only the login flag is set and home opens. Otherwise alarms
 * are cancelled, all tables are cleared, and the new user is set up as in the first case.
 */
package com.evlelor.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;
import com.evlelor.model.WebRequestModel;
import com.evlelor.model.WebResponseModel;
import com.evlelor.webservice.WebAsyncTask;
import com.evlelor.webservice.WebInterfaceComplete;
import com.evlelor.webservice.WebServiceRequest;

import java.util.ArrayList;

public class LoginActivity extends AppBaseActivity implements
		View.OnClickListener, WebInterfaceComplete {
	EditText edtemail;
	EditText edtpassword;
	private EvlelorApplication appStorage;
	private DBHelper dbhelper;
	private SharedPreferences preferences;
	private TextView txtforgetpassword;
	TextView txtlogin;
	TextView txtsignup;
	/**
	 * Shown by callWebserviceForLogin and dismissed in onTaskComplete when the reply arrives.
	 */
	ProgressDialog progressDialog;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_loginscreen);
		initScreen();
		setListener();
		// Paired with unRegisterBaseActivityReceiver in onDestroy.
		registerBaseActivityReceiver();
	}

	private void initScreen() {
		context = this;
		edtemail = findViewById(R.id.newloginscreen_edt_email);
		edtpassword = findViewById(R.id.newloginscreen_edt_password);
		txtlogin = findViewById(R.id.newloginscreen_txt_login);
		txtsignup = findViewById(R.id.newloginscreen_txt_signup);
		// The application object must be a EvlelorApplication, or this cast throws.
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		// Private preferences file named after the app name string; updatePreference writes the
		// isPaired flag here.
		preferences = getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		txtforgetpassword = findViewById(R.id.newloginscreen_txt_forgetpassword);
		edtemail.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"fonts/circe-light.otf"));
		edtpassword.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"fonts/circe-light.otf"));
	}

	private void setListener() {
		txtlogin.setOnClickListener(this);
		txtsignup.setOnClickListener(this);
		txtforgetpassword.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newloginscreen_txt_login:
			// An empty result means both fields passed; only then is the network checked and the
			// request sent.
			String msg = checkForNullValue();
			if (msg.equalsIgnoreCase("")) {
				if(Utils.isNetworkAvailable(this))
					callWebserviceForLogin();
				else
					Utils.alertDialog(this, getString(R.string.internetConnectivity));
					
			} else {
				Utils.alertDialog(this,msg);
			}
			break;
		case R.id.newloginscreen_txt_forgetpassword:
			Intent forgotpasswordintent = new Intent(this, ForgotPassword.class);
			startActivity(forgotpasswordintent);
			break;
		case R.id.newloginscreen_txt_signup:
			Intent i = new Intent(this, SignupActivity.class);
			startActivity(i);
			break;

		default:
			break;
		}
	}

	/**
	 * @return an error message, or an empty string when both fields are filled
	 */
	private String checkForNullValue() {
		String message = "";
		// The email is checked first, so with both fields empty only the email message is
		// returned. The fields are not trimmed here, so text of only spaces passes, while
		// callWebserviceForLogin trims it before sending.
		if (edtemail.getText().toString().equalsIgnoreCase("")) {
			message = "Please provide valid email address";
		} else if (edtpassword.getText().toString().equalsIgnoreCase("")) {
			message = "Please enter correct password";
		}
		return message;
	}

	private void callWebserviceForLogin() {
		WebServiceRequest webrequest = new WebServiceRequest();
		WebRequestModel requestModel = new WebRequestModel();
		// The same type value is handed to WebAsyncTask below along with the model and its JSON
		// form.
		requestModel.setWebRequestType(1);
		requestModel.setEmail(edtemail.getText().toString().trim());
		requestModel.setPassword(edtpassword.getText().toString().trim());
		requestModel.setDevicetype("SmartPhone");
		requestModel.setPhonetype("Android");
		requestModel.setAndroidversion(android.os.Build.VERSION.RELEASE);
		requestModel.setFitkatversion(Utils.getSoftwareVersion(this));
		// Base URL and login path are joined first and trimmed as one string, so only outer
		// whitespace of the whole URL is removed.
		requestModel.setUrl((context.getResources().getString(R.string.webservice_baseURL)
				+ context.getResources()
						.getString(R.string.webservice_login)).trim());
		String jsonRequest = webrequest
				.getWebServiceJsonRequest(requestModel);
		WebAsyncTask synclogin = new WebAsyncTask(context,
				requestModel.getWebRequestType(), requestModel, jsonRequest);
		// Runs in the background; onTaskComplete, the WebInterfaceComplete method this class
		// implements, handles the response.
		synclogin.execute();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog = null;
		}
		// Indeterminate and not cancelable, so the screen stays blocked until onTaskComplete
		// dismisses it.
		progressDialog = ProgressDialog.show(this, "", "Please Wait...", true);
		progressDialog.setCancelable(false);
	}

	@Override
	public void onTaskComplete(WebResponseModel responseModel) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (responseModel != null
				&& responseModel.getStatus().equalsIgnoreCase("Success")) {
			UserProfileModel model = responseModel
					.getUserprofileModel();
			// With a null profile the dialog is gone but nothing else happens, and the user stays
			// on this screen.
			if (model != null) {
				if (dbhelper.checkisUserExist() == false) {
					// there is no any user in database so insert the records
					dbhelper.insertUserProfile(model);
					// Default goals for a new user: 1500 calories, 8 glasses, 7 hours of sleep,
					// 6000 steps. The same values are repeated in the different-user branch below,
					// so keep both in step.
					UserGoalModel goalmodel = new UserGoalModel();
					goalmodel.setCalories(1500.0);
					goalmodel.setDrinkGlasses(8);
					goalmodel.setSleepHours(7);
					goalmodel.setSteps(6000);
					goalmodel.setUserEmail(model.getEmail());
					dbhelper.insertGoalProfile(goalmodel, model.getEmail());
					// The login flag is keyed by first name and password, the same pair that
					// checkIsUserLoginWithSameCredential compares later.
					dbhelper.updateIsloginFlag(model.getFirstName(),
							model.getPassword(), 1);
					updatePreference();
					Toast.makeText(this, "Login Successfull", Toast.LENGTH_SHORT)
							.show();
					Intent i = new Intent(this,
							SelectDeviceActivity.class);
					// The default glass count, 8 here, and the email are passed to the device
					// selection screen.
					i.putExtra("drinkglass", goalmodel.getDrinkGlasses());
					i.putExtra("email", model.getEmail());
					startActivity(i);
					// Finishing removes the login screen, so Back from the next screen does not
					// return here.
					finish();
				} else {
					// a user exists, so check whether it is the same one
					if (dbhelper
							.checkIsUserLoginWithSameCredential(
									model.getFirstName(),
									model.getPassword())) {
						// in this case user has already logged so move to home
						// screen
						dbhelper.updateIsloginFlag(model.getFirstName(),
								model.getPassword(), 1);
						// The same user skips device selection and default goals, and the isPaired
						// preference is left as it was.
						Intent i = new Intent(this, HomeActivity.class);
						startActivity(i);
						finish();
					} else {
						// a different user has logged in, so clear all data
						// of the previous user
						cancelAllAlarm();
						dbhelper.deleteAllTabelRecord();
						dbhelper.insertUserProfile(model);
						UserGoalModel goalmodel = new UserGoalModel();
						goalmodel.setCalories(1500.0);
						goalmodel.setDrinkGlasses(8);
						goalmodel.setSleepHours(7);
						goalmodel.setSteps(6000);
						goalmodel.setUserEmail(model.getEmail());
						dbhelper.insertGoalProfile(goalmodel, model.getEmail());
						dbhelper.updateIsloginFlag(model.getFirstName(),
								model.getPassword(), 1);
						// Resets isPaired to false so the new user starts without a paired device.
						updatePreference();
						Intent i = new Intent(this,
								SelectDeviceActivity.class);
						i.putExtra("drinkglass", goalmodel.getDrinkGlasses());
						i.putExtra("email", model.getEmail());
						startActivity(i);
						finish();
					}
				}
			}
		} else {
			Utils.alertDialog(this,responseModel.getErrorMessage());
		}
	}

	private void updatePreference() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isPaired", false);
		// commit writes synchronously before the next screen is started.
		editor.commit();
	}

	/**
	 * cancel all previous alarm
	 */

	public void cancelAllAlarm() {
		ArrayList<Integer> ids = dbhelper.getAllAlarmIds();
		if (ids != null && ids.size() > 0) {
			// A single intent is reused. AlarmManager.cancel only removes alarms whose
			// PendingIntent matches, meaning the same request code and an equal intent to
			// AlarmReceiver, so each stored id must be the request code it was scheduled with.
			Intent intent = new Intent(getBaseContext(), AlarmReceiver.class);
			for (int i = 0; i < ids.size(); i++) {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						getBaseContext(), ids.get(i), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unRegisterBaseActivityReceiver();
	}
}
