/*
 * Lets the user switch alert forwarding on or off for eight notification sources, editing a
 * NotificationModel loaded from the database when the screen opens. Each tap flips one 0/1 flag in
 * the model and swaps its icon between the check and unchecked images. Nothing is stored until
 * save. Save writes the model and sends a NotificationEnableSettings command through Utils.BDA,
 * but only while that connection exists and reports connected. On opening, the system notification
 * listener settings are launched if this package is not yet an enabled listener.
 */
package com.evlelor.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.NotificationModel;

public class NotificationActivity extends Activity implements View.OnClickListener {

	private EvlelorApplication appStorage;
	/**
	 * Held in memory and edited by each toggle; only the save button writes it to the database.
	 */
	private NotificationModel model;
	private DBHelper dbhelper;
	private ImageView imgcall;
	private ImageView imgmessage;
	private ImageView imgemail;
	private ImageView imgwechat;
	private ImageView imgwhatsapp;
	private ImageView imgtwitter;
	private ImageView imgfacebook;
	private ImageView imglinechat;
	private ImageView imgback;
	private ImageView imgsave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.new_notificationscreen);
		initScreen();
		setListener();
		// Must follow initScreen, which assigns dbhelper.
		model = dbhelper.getnotificationSettings();
		// Launching the settings screen does not stop this one, so updateUI still runs and this
		// screen is shown again when the user returns.
		checkForSettings();
		updateUI();
	}

	private void initScreen() {
		imgcall = findViewById(R.id.notificationscreen_img_call);
		imgmessage = findViewById(R.id.notificationscreen_img_message);
		imgemail = findViewById(R.id.notificationscreen_img_email);
		imgwechat = findViewById(R.id.notificationscreen_img_wechat);
		imgwhatsapp = findViewById(R.id.notificationscreen_img_whatsapp);
		imgtwitter = findViewById(R.id.notificationscreen_img_twitter);
		imgfacebook = findViewById(R.id.notificationscreen_img_facebook);
		imglinechat = findViewById(R.id.notificationscreen_img_line);
		imgback = findViewById(R.id.notificationscreen_img_back);
		imgsave = findViewById(R.id.notificationscreen_img_save);
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
	}

	private void setListener() {
		imgcall.setOnClickListener(this);
		imgmessage.setOnClickListener(this);
		imgemail.setOnClickListener(this);
		imgwechat.setOnClickListener(this);
		imgwhatsapp.setOnClickListener(this);
		imgtwitter.setOnClickListener(this);
		imgfacebook.setOnClickListener(this);
		imglinechat.setOnClickListener(this);
		imgsave.setOnClickListener(this);
		imgback.setOnClickListener(this);
	}

	/**
	 * Opens the notification access settings if the app has no access yet.
	 */
	private void checkForSettings() {
		String enabledNotificationListeners = Settings.Secure.getString(
				getContentResolver(), "enabled_notification_listeners");
		final String packageName = getPackageName();
		// check to see if the enabledNotificationListeners String contains our
		// package name
		if (enabledNotificationListeners == null
				|| !enabledNotificationListeners.contains(packageName)) {
			// in this situation we know that the user has not granted the app
			// the Notification access permission
			Intent intent = new Intent(
					"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			startActivity(intent);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.notificationscreen_img_back:
			finish();
			break;

		case R.id.notificationscreen_img_save:
			// Without a connected device nothing is written, the screen stays open and the toggled
			// values remain only in memory.
			if ((Utils.BDA != null) && Utils.BDA.isConnected()) {
				dbhelper.updateNotificationSettings(model);
				Utils.BDA.deviceIsReadyForCommunication(
						"NotificationEnableSettings", 0, false, null);
				Toast.makeText(this,
						"Notifications updated successfully",
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast
						.makeText(this,
								"Please connect Evlelor device to update your notification settings",
								Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.notificationscreen_img_call:
			// The call toggle also sets the missed-call flag to the same value, while updateUI
			// reads only the call flag.
			if (model.getCall() == 0) {
				model.setCall(1);
				model.setMissedcall(1);
				imgcall.setImageResource(R.drawable.check);
			} else {
				imgcall.setImageResource(R.drawable.unchecked);
				model.setCall(0);
				model.setMissedcall(0);
			}
			break;
		case R.id.notificationscreen_img_message:
			// Only 0 switches on; any other stored value switches to 0, so the flags stay 0 or 1
			// after a tap.
			if (model.getMessage() == 0) {
				model.setMessage(1);
				imgmessage.setImageResource(R.drawable.check);
			} else {
				model.setMessage(0);
				imgmessage.setImageResource(R.drawable.unchecked);
			}
			break;

		case R.id.notificationscreen_img_email:
			if (model.getEmail() == 0) {
				model.setEmail(1);
				imgemail.setImageResource(R.drawable.check);
			} else {
				model.setEmail(0);
				imgemail.setImageResource(R.drawable.unchecked);
			}
			break;
		case R.id.notificationscreen_img_wechat:
			if (model.getWechat() == 0) {
				model.setWechat(1);
				imgwechat.setImageResource(R.drawable.check);
			} else {
				model.setWechat(0);
				imgwechat.setImageResource(R.drawable.unchecked);
			}
			break;

		case R.id.notificationscreen_img_whatsapp:
			if (model.getWhatsapp() == 0) {
				model.setWhatsapp(1);
				imgwhatsapp.setImageResource(R.drawable.check);
			} else {
				model.setWhatsapp(0);
				imgwhatsapp.setImageResource(R.drawable.unchecked);
			}
			break;
		case R.id.notificationscreen_img_twitter:
			if (model.getTwitter() == 0) {
				model.setTwitter(1);
				imgtwitter.setImageResource(R.drawable.check);
			} else {
				model.setTwitter(0);
				imgtwitter.setImageResource(R.drawable.unchecked);
			}
			break;
		case R.id.notificationscreen_img_facebook:
			if (model.getFacebook() == 0) {
				model.setFacebook(1);
				imgfacebook.setImageResource(R.drawable.check);
			} else {
				model.setFacebook(0);
				imgfacebook.setImageResource(R.drawable.unchecked);
			}
			break;
		case R.id.notificationscreen_img_line:
			if (model.getLine() == 0) {
				model.setLine(1);
				imglinechat.setImageResource(R.drawable.check);
			} else {
				model.setLine(0);
				imglinechat.setImageResource(R.drawable.unchecked);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * An icon shows checked only for a value of exactly 1; any other value, including 0, shows
	 * unchecked.
	 */
	private void updateUI() {
		if (model != null) {
			if (model.getCall() == 1) {
				imgcall.setImageResource(R.drawable.check);
			} else {
				imgcall.setImageResource(R.drawable.unchecked);
			}
			if (model.getFacebook() == 1) {
				imgfacebook.setImageResource(R.drawable.check);
			} else {
				imgfacebook.setImageResource(R.drawable.unchecked);
			}
			if (model.getLine() == 1) {
				imglinechat.setImageResource(R.drawable.check);
			} else {
				imglinechat.setImageResource(R.drawable.unchecked);
			}
			if (model.getMessage() == 1) {
				imgmessage.setImageResource(R.drawable.check);
			} else {
				imgmessage.setImageResource(R.drawable.unchecked);
			}
			if (model.getTwitter() == 1) {
				imgtwitter.setImageResource(R.drawable.check);
			} else {
				imgtwitter.setImageResource(R.drawable.unchecked);
			}
			if (model.getWechat() == 1) {
				imgwechat.setImageResource(R.drawable.check);
			} else {
				imgwechat.setImageResource(R.drawable.unchecked);
			}
			if (model.getWhatsapp() == 1) {
				imgwhatsapp.setImageResource(R.drawable.check);
			} else {
				imgwhatsapp.setImageResource(R.drawable.unchecked);
			}
			if (model.getEmail() == 1) {
				imgemail.setImageResource(R.drawable.check);
			} else {
				imgemail.setImageResource(R.drawable.unchecked);
			}
		}
	}

}
