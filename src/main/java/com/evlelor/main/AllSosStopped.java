/*
 * Ends an SOS as soon as the activity opens. It loads the user profile and that user's guardians,
 * marks the sos preference deactive, stops the SOS location service and clears its notification.
 * It then texts every guardian that the SOS is cancelled and finishes without waiting for input.
 */
package com.evlelor.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;

import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.GuardianModel;
import com.evlelor.model.UserProfileModel;
import com.luttu.AppPrefes;

import java.util.ArrayList;

public class AllSosStopped extends Activity implements View.OnClickListener {

	private EvlelorApplication appStorage;
	private DBHelper dbhelper;
	private UserProfileModel model;
	private ArrayList<GuardianModel> guardianList;
	private AppPrefes appPrefes;

	private void sendSMS(String phoneNumber, String message) {

		// No sent or delivery PendingIntents are passed, so the result of each text is not
		// reported back.
		final SmsManager sms = SmsManager.getDefault();
		// A text that can't be sent to one guardian does not keep it from the others.
		try {
			sms.sendTextMessage(phoneNumber, null, message, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Must come before setContentView, since window features cannot be requested after content
		// is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allsosstopped);
		appPrefes = new AppPrefes(getApplicationContext(), "sns");
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		this.model = new UserProfileModel();
		this.guardianList = new ArrayList<GuardianModel>();
		model = dbhelper.getUserProfile();
		// Guardians are looked up by the profile's email, so the profile must load first.
		guardianList = dbhelper.getGuardianList(model.getEmail());

		stop();
		this.finish();
	}

	private void stop() {
		appPrefes.SaveData("sos", "deactive");
		if (appPrefes.getData("sos").equals("active")) {
		}
		Intent intent = new Intent(this, SOSLocationProviderService.class);
		stopService(intent);

		// The notification manager is a static field of the service; cancel only when it is set.
		if (SOSLocationProviderService.sosNotificationManager != null) {
			SOSLocationProviderService.sosNotificationManager.cancel(SOSLocationProviderService.NOTIFICATION_IDD);
		}

		// An empty guardian list sends nothing. Each text carries the profile's first name.
		for (int i = 0; i < guardianList.size(); i++) {
			sendSMS(guardianList.get(i).getPhone(), model.getFirstName()
					+ " has cancelled the SOS and is no longer in an emergency");
		}
	}

	/**
	 * Back does nothing, so only the activity's own finish call ends it.
	 */
	@Override
	public void onBackPressed() {
		// IGNORE BACKPRESS
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
