/*
 * Lets the user set daily step, water and sleep goals with arrow buttons. It starts from the
 * stored goal or from defaults, and saves the goal through DBHelper. onCreate must call initScreen
 * first, because setListener, showProfile and showGoal use the views and models it loads. Each
 * arrow tap changes goalmodel in memory only and redraws the four values through showGoal. Nothing
 * is written until Next or Update is tapped. Calories are shown but have no arrows.
 */
package com.evlelor.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;

/**
 * Goal screen. Opened from BlankActivity with the "userprofile" extra it is the onboarding step:
 * Next saves the goal and opens SelectDeviceActivity. Opened from HomeActivity with "activity" =
 * "settings" it edits the stored goal: Update saves it and returns.
 */
public class NewGoalActivity extends Activity implements View.OnClickListener {
	/** Each tap on a step arrow changes the step goal by this much. */
	private static final int STEP_CHANGE = 500;
	private EvlelorApplication appStorage;
	private DBHelper dbhelper;
	private SharedPreferences preferences;
	private UserProfileModel userprofile;
	private UserGoalModel goalmodel;
	private boolean isFromSettings;
	private TextView txtsteps, txtwater, txtsleep, txtcalories;
	private ImageView imgback, imgnext, imgupdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_goalscreen);
		initScreen();
		setListener();
		showProfile();
		showGoal();
	}

	private void initScreen() {
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		preferences = getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		// The constant comes first, so a missing extra yields false instead of throwing.
		isFromSettings = "settings".equalsIgnoreCase(getIntent().getStringExtra(
				"activity"));
		// A profile passed in the intent takes precedence; otherwise the stored profile is read.
		userprofile = (UserProfileModel) getIntent().getSerializableExtra("userprofile");
		if (userprofile == null) {
			userprofile = dbhelper.getUserProfile();
		}
		goalmodel = dbhelper.getUserGoal();
		if (goalmodel == null) {
			// The same defaults LoginActivity stores for a new user.
			goalmodel = new UserGoalModel();
			goalmodel.setCalories(1500.0);
			goalmodel.setDrinkGlasses(8);
			goalmodel.setSleepHours(7);
			goalmodel.setSteps(6000);
		}
		// The goal, loaded or new, is stamped with this profile's email before any save.
		goalmodel.setUserEmail(userprofile.getEmail());

		imgback = findViewById(R.id.newgoalscreen_img_back);
		imgnext = findViewById(R.id.newgoalscreen_img_next);
		imgupdate = findViewById(R.id.newgoalscreen_img_update);
		txtsteps = findViewById(R.id.newgoalscreen_txt_stepval);
		txtwater = findViewById(R.id.newgoalscreen_txt_waterval);
		txtsleep = findViewById(R.id.newgoalscreen_txt_sleepsval);
		txtcalories = findViewById(R.id.newgoalscreen_txt_calorieburnval);
		// Only one of Next and Update is visible, which decides which save path onClick can take.
		if (isFromSettings) {
			imgnext.setVisibility(View.GONE);
			imgupdate.setVisibility(View.VISIBLE);
		} else {
			imgnext.setVisibility(View.VISIBLE);
			imgupdate.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		imgback.setOnClickListener(this);
		imgnext.setOnClickListener(this);
		imgupdate.setOnClickListener(this);
		findViewById(R.id.newgoalscreen_img_stepup).setOnClickListener(this);
		findViewById(R.id.newgoalscreen_img_stepdown).setOnClickListener(this);
		findViewById(R.id.newgoalscreen_img_waterup).setOnClickListener(this);
		findViewById(R.id.newgoalscreen_img_waterdown).setOnClickListener(this);
		findViewById(R.id.newgoalscreen_img_sleepup).setOnClickListener(this);
		findViewById(R.id.newgoalscreen_img_sleepdown).setOnClickListener(this);
	}

	private void showProfile() {
		((TextView) findViewById(R.id.newgoalscreen_txt_profilename))
				.setText(userprofile.getFirstName() + " " + userprofile.getLastName());
		((TextView) findViewById(R.id.newgoalscreen_txt_agevalue)).setText(String
				.valueOf(Utils.calculateAge(userprofile.getDOB())));
		((TextView) findViewById(R.id.newgoalscreen_txt_weightvalue))
				.setText(userprofile.getWeight() + " " + userprofile.getWeightUnit());
		TextView txtheight = findViewById(R.id.newgoalscreen_txt_heightvalue);
		// A height in feet is already written as 5'10".
		if (userprofile.getHeightUnit().equalsIgnoreCase("cm"))
			txtheight.setText(userprofile.getHeight() + " " + getString(R.string.strcm));
		else
			txtheight.setText(userprofile.getHeight());
		if (userprofile.getImagePath() != null) {
			// The image is loaded scaled to 150x150. A null result leaves the layout's default
			// picture in place.
			Bitmap bitmap = Utils.resizeBitmap(150, 150, userprofile.getImagePath());
			if (bitmap != null) {
				((ImageView) findViewById(R.id.newgoalscreen_img_profile))
						.setImageBitmap(bitmap);
			}
		}
	}

	private void showGoal() {
		txtsteps.setText(String.valueOf(goalmodel.getSteps()));
		txtwater.setText(String.valueOf(goalmodel.getDrinkGlasses()));
		txtsleep.setText(String.valueOf(goalmodel.getSleepHours()));
		// The int cast truncates: 1500.0 shows as 1500, and 1499.9 would show as 1499.
		txtcalories.setText(String.valueOf((int) goalmodel.getCalories()));
	}

	/**
	 * Down arrows stop above 0, because other screens divide by the step and glass goals.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newgoalscreen_img_back:
			finish();
			break;
		case R.id.newgoalscreen_img_stepup:
			goalmodel.setSteps(goalmodel.getSteps() + STEP_CHANGE);
			showGoal();
			break;
		case R.id.newgoalscreen_img_stepdown:
			// A step is only taken if the result stays above 0. From 1000 the goal drops to 500,
			// but from 500 it stays at 500.
			if (goalmodel.getSteps() - STEP_CHANGE > 0)
				goalmodel.setSteps(goalmodel.getSteps() - STEP_CHANGE);
			showGoal();
			break;
		case R.id.newgoalscreen_img_waterup:
			goalmodel.setDrinkGlasses(goalmodel.getDrinkGlasses() + 1);
			showGoal();
			break;
		case R.id.newgoalscreen_img_waterdown:
			// Glasses and sleep hours never go below 1.
			if (goalmodel.getDrinkGlasses() > 1)
				goalmodel.setDrinkGlasses(goalmodel.getDrinkGlasses() - 1);
			showGoal();
			break;
		case R.id.newgoalscreen_img_sleepup:
			goalmodel.setSleepHours(goalmodel.getSleepHours() + 1);
			showGoal();
			break;
		case R.id.newgoalscreen_img_sleepdown:
			if (goalmodel.getSleepHours() > 1)
				goalmodel.setSleepHours(goalmodel.getSleepHours() - 1);
			showGoal();
			break;
		case R.id.newgoalscreen_img_next:
			// Next saves the goal, then passes the glass goal and email on to device selection.
			// finish keeps this onboarding step out of the back stack.
			dbhelper.insertGoalProfile(goalmodel, userprofile.getEmail());
			Intent i = new Intent(this, SelectDeviceActivity.class);
			i.putExtra("drinkglass", goalmodel.getDrinkGlasses());
			i.putExtra("email", userprofile.getEmail());
			startActivity(i);
			finish();
			break;
		case R.id.newgoalscreen_img_update:
			dbhelper.insertGoalProfile(goalmodel, userprofile.getEmail());
			// A connected Ultimo band gets the new step goal with its clock and user settings.
			String deviceType = preferences.getString(getString(R.string.deviceType),
					getString(R.string.deviceTypeUltimo));
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
				// When Utils.BDA is null or not connected, the sync is skipped, but the goal is
				// still saved and the toast still shows.
				if (Utils.BDA != null && Utils.BDA.isConnected()) {
					Utils.BDA.deviceIsReadyForCommunication("ClockAndUserSettings", 0,
							false, null);
				}
			}
			Toast.makeText(this, "Goal updated successfully", Toast.LENGTH_LONG)
					.show();
			finish();
			break;
		default:
			break;
		}
	}
}
