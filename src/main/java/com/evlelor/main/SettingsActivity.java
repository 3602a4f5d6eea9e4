/*
 * Builds the settings screen from the stored user profile and the saved band type, then sends each
 * row tap to another screen or to a local action. initScreen reads the database helper, profile
 * and preferences once, and must run before setListener, which uses the add-guardian row that
 * initScreen finds. The band type decides which rows show and where the notification and reminder
 * rows lead. Guardians are read again from the database on every onResume and after each save in
 * the add dialog.
 */
package com.evlelor.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.GuardianModel;
import com.evlelor.model.UserProfileModel;

import java.util.ArrayList;

/**
 * Settings, opened from HomeActivity's gear. It lists the guardians the SOS texts (up to five),
 * adds one, opens the units, notification, reminder, band settings and firmware screens, and logs
 * out. The rows for the Pulse band's own screens show only for a Pulse band; the notification row
 * opens the Ultimo band's categories, or for a Pulse band toggles its notifications.
 */
public class SettingsActivity extends AppBaseActivity implements View.OnClickListener {
	/**
	 * Matches the length of GUARDIAN_ROWS and GUARDIAN_NAMES; showGuardians indexes both arrays
	 * from 0 to MAX_GUARDIANS - 1, so raising it needs more entries in each array.
	 */
	private static final int MAX_GUARDIANS = 5;
	/**
	 * Row containers, one per guardian slot, in the same order as GUARDIAN_NAMES, so index i of
	 * both arrays belongs to the i-th stored guardian.
	 */
	private static final int[] GUARDIAN_ROWS = { R.id.settings_rel_guardian1,
			R.id.settings_rel_guardian2, R.id.settings_rel_guardian3,
			R.id.settings_rel_guardian4, R.id.settings_rel_guardian5 };
	private static final int[] GUARDIAN_NAMES = { R.id.setting_txt_contact1,
			R.id.setting_txt_contact2, R.id.setting_txt_contact3,
			R.id.setting_txt_contact4, R.id.setting_txt_contact5 };
	private EvlelorApplication appStorage;
	private DBHelper dbhelper;
	private SharedPreferences preferences;
	private UserProfileModel userprofile;
	/**
	 * Read only in initScreen, so a band type saved elsewhere takes effect here only when this
	 * activity is created again.
	 */
	private String deviceType;
	/**
	 * Mirrors the pulseNotificationEnable preference for a Pulse band; for an Ultimo band it stays
	 * false and the toggle image is hidden.
	 */
	private boolean isNotificationEnable;
	private ImageView imgtogglenotification;
	private View reladdguardian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_settings);
		initScreen();
		setListener();
		// Paired with unRegisterBaseActivityReceiver in onDestroy.
		registerBaseActivityReceiver();
	}

	private void initScreen() {
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		userprofile = dbhelper.getUserProfile();
		preferences = getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		// Falls back to the Ultimo type when no band type was saved, so only a stored Pulse value
		// brings up the Pulse rows.
		deviceType = preferences.getString(getString(R.string.deviceType),
				getString(R.string.deviceTypeUltimo));
		imgtogglenotification = findViewById(R.id.settings_img_togglenotification);
		reladdguardian = findViewById(R.id.settings_rel_addguridan);
		if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
			// Notifications count as on when the preference has never been written.
			isNotificationEnable = preferences.getBoolean(
					getString(R.string.pulseNotificationEnable), true);
			showNotificationToggle();
		} else {
			// The toggle, band settings and firmware rows are hidden for any type other than
			// Pulse, compared without regard to case.
			imgtogglenotification.setVisibility(View.GONE);
			findViewById(R.id.settings_rel_devicesettings).setVisibility(View.GONE);
			findViewById(R.id.settings_rel_upgrade).setVisibility(View.GONE);
		}
	}

	private void setListener() {
		findViewById(R.id.settings_img_back).setOnClickListener(this);
		reladdguardian.setOnClickListener(this);
		findViewById(R.id.settings_rel_notification).setOnClickListener(this);
		findViewById(R.id.settings_rel_reminder).setOnClickListener(this);
		findViewById(R.id.settings_rel_units).setOnClickListener(this);
		findViewById(R.id.settings_rel_devicesettings).setOnClickListener(this);
		findViewById(R.id.settings_rel_upgrade).setOnClickListener(this);
		findViewById(R.id.settings_rel_logout).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Done here rather than in onCreate so the rows match the database each time the screen
		// returns to the front.
		showGuardians();
	}

	/**
	 * One row per stored guardian; the add row hides once five are stored.
	 */
	private void showGuardians() {
		ArrayList<GuardianModel> guardianList = dbhelper.getGuardianList(userprofile.getEmail());
		// With three guardians stored, slots 0 to 2 show their names and slots 3 and 4 are hidden;
		// a null list hides all five rows.
		for (int i = 0; i < MAX_GUARDIANS; i++) {
			if (guardianList != null && i < guardianList.size()) {
				((TextView) findViewById(GUARDIAN_NAMES[i])).setText(guardianList.get(i).getName());
				findViewById(GUARDIAN_ROWS[i]).setVisibility(View.VISIBLE);
			} else {
				findViewById(GUARDIAN_ROWS[i]).setVisibility(View.GONE);
			}
		}
		// Uses >= so a list longer than five, whose extra entries get no row, also hides the add
		// row; a null list keeps it visible.
		if (guardianList != null && guardianList.size() >= MAX_GUARDIANS)
			reladdguardian.setVisibility(View.GONE);
		else
			reladdguardian.setVisibility(View.VISIBLE);
	}

	private void showNotificationToggle() {
		imgtogglenotification.setImageResource(isNotificationEnable ? R.drawable.toggle_on
				: R.drawable.toggle_off);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_img_back:
			finish();
			break;
		case R.id.settings_rel_addguridan:
			showAddGuardianDialog();
			break;
		case R.id.settings_rel_notification:
			// A Pulse band has no category screen, so the row flips one saved flag instead of
			// opening NotificationActivity.
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
				// Read by HomeActivity and ScanBgService when they next talk to the band.
				isNotificationEnable = !isNotificationEnable;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(getString(R.string.pulseNotificationEnable),
						isNotificationEnable);
				// commit writes synchronously, so the new value is stored before the toggle image
				// changes.
				editor.commit();
				showNotificationToggle();
			} else {
				startActivity(new Intent(this, NotificationActivity.class));
			}
			break;
		case R.id.settings_rel_reminder:
			// Each band type has its own reminder screen, picked by the same case-insensitive type
			// test.
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse)))
				startActivity(new Intent(this, ReminderPulseActivity.class));
			else
				startActivity(new Intent(this, ReminderUltimoActivity.class));
			break;
		case R.id.settings_rel_units:
			startActivity(new Intent(this, UnitScreenActivity.class));
			break;
		case R.id.settings_rel_devicesettings:
			startActivity(new Intent(this, DeviceSettingsActivity.class));
			break;
		case R.id.settings_rel_upgrade:
			startActivity(new Intent(this, FirmwareUpgrade.class));
			break;
		case R.id.settings_rel_logout:
			// BlankActivity sends a stored user whose login flag is 0 to the login screen.
			dbhelper.updateIsloginFlag(userprofile.getFirstName(),
					userprofile.getPassword(), 0);
			// The login flag is cleared first, so it is already 0 when the other activities close
			// and LoginActivity starts.
			closeAllActivities();
			startActivity(new Intent(this, LoginActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * The guardian's name and phone number, stored for the signed-in user.
	 */
	private void showAddGuardianDialog() {
		// A full-screen theme makes the add form cover the settings screen until it is dismissed.
		final Dialog dialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.new_addguardian);
		final EditText edtname = dialog.findViewById(R.id.addgurdianscreen_edt_fullname);
		final EditText edtphone = dialog.findViewById(R.id.addgurdianscreen_edt_pno);
		dialog.findViewById(R.id.addguardian_img_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.addguardian_img_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = edtname.getText().toString().trim();
						String phone = edtphone.getText().toString().trim();
						// Both fields are trimmed, so spaces alone count as empty; the name is
						// checked first, so with both empty only the name message shows.
						if (name.equalsIgnoreCase("")) {
							Utils.alertDialog(SettingsActivity.this,
									"Please enter the guardian's name");
						} else if (phone.equalsIgnoreCase("")) {
							Utils.alertDialog(SettingsActivity.this,
									"Please enter the guardian's phone number");
						} else {
							GuardianModel model = new GuardianModel();
							model.setName(name);
							model.setPhone(phone);
							model.setEmail(userprofile.getEmail());
							// The five-guardian limit is kept by showGuardians hiding the add row,
							// not by this save.
							dbhelper.insertGuardian(model);
							dialog.dismiss();
							// Refreshing after the insert shows the new name at once and hides the
							// add row when this was the fifth guardian.
							showGuardians();
						}
					}
				});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made at the end of onCreate.
		unRegisterBaseActivityReceiver();
	}
}
