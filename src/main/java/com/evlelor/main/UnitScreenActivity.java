/*
 * Lets the user pick units for height, weight, distance and the calorie mode, and saves them to
 * the stored user profile. Setup runs in order: views are found, click handlers are attached, then
 * the stored profile is loaded and its units are marked, so handlers and views exist before any
 * setter runs. Each tap changes only the in-memory profile and which check image is visible.
 * Height and weight values are converted when their unit changes. Save writes the profile and, for
 * an Ultimo device that is connected, asks the device to resync settings.
 */
package com.evlelor.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.UserProfileModel;

public class UnitScreenActivity extends Activity implements OnClickListener {
	private RelativeLayout relpound, relkg, relkm, relmile, relcm, relfeet,
			reldaily, reldailybmr;
	private ImageView imgback, imgpound, imgkg, imgkm, imgmile, imgcm, imgfeet,
			imgdaily, imgbmrdaily, imgsave;
	private UserProfileModel userprofile;
	private DBHelper dbhelper;
	private EvlelorApplication appStorage;
	private LinearLayout linCalories;
	/**
	 * The Current* units record the unit the profile's height or weight value is written in right
	 * now. Conversion runs only when the chosen unit differs from it, and then it is updated, so
	 * tapping the same unit twice converts once.
	 */
	private String CurrentWeightUnit, CurrentHeightUnit, deviceType;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_unitscreen);

		initScreen();
		setListener();
		setDataToUI();

	}

	private void initScreen() {
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		// Starts as an empty model and is replaced only when a user row exists, so saving without
		// a stored user writes this blank model.
		userprofile = new UserProfileModel();

		imgback = findViewById(R.id.unitscreen_img_back);
		relpound = findViewById(R.id.unitscreen_rel_pound);
		relkg = findViewById(R.id.unitscreen_rel_kilogram);
		relkm = findViewById(R.id.unitscreen_rel_km);
		relmile = findViewById(R.id.unitscreen_rel_miles);
		relcm = findViewById(R.id.unitscreen_rel_cm);
		relfeet = findViewById(R.id.unitscreen_rel_feet);
		reldaily = findViewById(R.id.unitscreen_rel_dailystep);
		reldailybmr = findViewById(R.id.unitscreen_rel_bmrdailysteps);

		imgpound = findViewById(R.id.unitscreen_img_pound);
		imgkg = findViewById(R.id.unitscreen_img_kilogram);
		imgkm = findViewById(R.id.unitscreen_img_km);
		imgmile = findViewById(R.id.unitscreen_img_miles);
		imgcm = findViewById(R.id.unitscreen_img_cm);
		imgfeet = findViewById(R.id.unitscreen_img_feet);
		imgdaily = findViewById(R.id.unitscreen_img_dailystep);
		imgbmrdaily = findViewById(R.id.unitscreen_img_bmrdailystep);
		imgsave = findViewById(R.id.unitscreen_img_save);
		linCalories = findViewById(R.id.unitscreen_lin_calories);
		preferences = this.getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		// With no stored device type this falls back to Ultimo. Only a Pulse device hides the
		// calories row.
		deviceType = preferences.getString(getString(R.string.deviceType),
				getString(R.string.deviceTypeUltimo));
		if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
			linCalories.setVisibility(View.GONE);
		}

	}

	private void setListener() {
		imgback.setOnClickListener(this);
		relpound.setOnClickListener(this);
		relkg.setOnClickListener(this);
		relkm.setOnClickListener(this);
		relmile.setOnClickListener(this);
		relcm.setOnClickListener(this);
		relfeet.setOnClickListener(this);
		reldaily.setOnClickListener(this);
		reldailybmr.setOnClickListener(this);
		imgsave.setOnClickListener(this);

	}

	private void setDataToUI() {
		if (dbhelper.checkisUserExist()) {
			Log.e("Intent ", "data is in DB");
			userprofile = dbhelper.getUserProfile();

			// The stored units are copied before the setters below run, so each setter sees that
			// the chosen unit equals the current one, skips conversion, and only sets the check
			// marks.
			CurrentWeightUnit = userprofile.getWeightUnit();
			CurrentHeightUnit = userprofile.getHeightUnit();

			// Any height unit other than "cm" goes to the feet branch, which labels the unit "in".
			if (userprofile.getHeightUnit().equalsIgnoreCase("cm")) {
				setLenghtType(true);
			} else
				setLenghtType(false);

			// A weight unit other than "kg" or "lbs" calls no setter, so the weight marks keep
			// their layout state.
			if (userprofile.getWeightUnit().equalsIgnoreCase("kg")) {
				setWeightType(1);
			} else if (userprofile.getWeightUnit().equalsIgnoreCase("lbs")) {
				setWeightType(2);
			}

			/* Calories - bmr & bmrdaily */
			if (userprofile.getBMRUnit().equalsIgnoreCase("bmr")) {
				setBMRType(true);
			} else
				setBMRType(false);
			/* Distance - km & miles */

			if (userprofile.getDistanceUnit().equalsIgnoreCase("miles")) {
				setDistanceType(true);
			} else
				setDistanceType(false);
		}
	}

	private void setLenghtType(boolean isLenght_cm_km) {
		if (isLenght_cm_km) // cm
		{
			imgcm.setVisibility(View.VISIBLE);
			imgfeet.setVisibility(View.GONE);
			userprofile.setHeightUnit("cm");

			if (!CurrentHeightUnit.equalsIgnoreCase(userprofile
					.getHeightUnit())) // stored as feet'inch"
			{
				// The height must look like 5'10": splitting on the apostrophe gives "5" and
				// "10\"", then splitting the second part on the quote gives "10".
				String[] heightinfeet = userprofile.getHeight().split("'");
				String[] heightinInch = heightinfeet[1].split("\"");

				// For 5'10", 5 + 10/12 = 5.833 ft, and 5.833 / 0.032808 = 177.8, which is
				// rounded to 178 cm.
				float height = Float.parseFloat(heightinfeet[0])
						+ Float.parseFloat(heightinInch[0]) / 12f;
				// 1 inch = 2.54cm,1 ft = 30.48 cm
				// 1cm = 0.032808ft
				int heightincm = (int) Math.round(height / 0.032808);

				userprofile.setHeight(String.valueOf(heightincm));
				CurrentHeightUnit = userprofile.getHeightUnit();
			}
		} else // feet
		{
			imgcm.setVisibility(View.GONE);
			imgfeet.setVisibility(View.VISIBLE);
			userprofile.setHeightUnit("in");
			if (!CurrentHeightUnit.equalsIgnoreCase(userprofile
					.getHeightUnit())) // stored as cm
			{
				String heightinCm = userprofile.getHeight();
				// For 178 cm, 178 * 0.3937 = 70.08 in, rounded to 70 in: 5 ft and 10 in, or 5'10".
				// Both branches round, so a round trip keeps the value.
				int heightinInch = (int) Math.round(Integer.valueOf(heightinCm)
						.intValue() * .3937);
				// Integer division and remainder split total inches into feet and inches: 70 gives
				// 5 and 10.
				int feet = heightinInch / 12;
				int moduloinch = heightinInch % 12;

				String heightin = String.valueOf(feet) + "'" + moduloinch
						+ "\"";
				userprofile.setHeight(heightin);
				CurrentHeightUnit = userprofile.getHeightUnit();
			}
		}
	}

	/**
	 * Only 1 (kg) and 2 (lbs) act. Any other code changes nothing.
	 */
	private void setWeightType(int weighttype) {
		// 1=kg
		// 2=lbs

		switch (weighttype) {
		case 1:
			imgpound.setVisibility(View.GONE);
			imgkg.setVisibility(View.VISIBLE);
			userprofile.setWeightUnit("kg");
			if (!CurrentWeightUnit.equalsIgnoreCase(userprofile.getWeightUnit())) // kg
			{
				// The weight must be an integer string or Integer.valueOf throws. For 176 lbs, 176
				// / 2.2046 = 79.8, stored as 80, and converting back gives 176.
				int weightinKg = (int) Math.round(Integer.valueOf(
						userprofile.getWeight()).intValue() / 2.2046);
				userprofile.setWeight(String.valueOf(weightinKg));
				CurrentWeightUnit = userprofile.getWeightUnit();
			}
			break;
		case 2:
			imgpound.setVisibility(View.VISIBLE);
			imgkg.setVisibility(View.GONE);
			userprofile.setWeightUnit("lbs");
			if (!CurrentWeightUnit.equalsIgnoreCase(userprofile.getWeightUnit())) // lbs
			{
				// For 80 kg, 80 * 2.2046 = 176.4, which is stored as 176 lbs.
				int weightinlbs = (int) Math.round(Integer
						.valueOf(userprofile.getWeight()).intValue() * 2.2046);
				userprofile.setWeight(String.valueOf(weightinlbs));
				CurrentWeightUnit = userprofile.getWeightUnit();
			}

			break;
		default:

			break;
		}

	}

	/**
	 * The "bmrdailysteps" row passes true and stores "bmr". The "dailystep" row passes false and
	 * stores "bmrdaily".
	 */
	private void setBMRType(boolean bmrtype) // true= BMR, false = daily steps
	{
		if (bmrtype) {
			imgdaily.setVisibility(View.GONE);
			imgbmrdaily.setVisibility(View.VISIBLE);
			userprofile.setBMRUnit("bmr");
		} else {
			imgdaily.setVisibility(View.VISIBLE);
			imgbmrdaily.setVisibility(View.GONE);
			userprofile.setBMRUnit("bmrdaily");
		}
	}

	/**
	 * Only the unit label and check marks change. No stored distance value is converted here.
	 */
	private void setDistanceType(boolean isDistanceTypeMiles) {
		if (isDistanceTypeMiles) // miles
		{
			imgkm.setVisibility(View.GONE);
			imgmile.setVisibility(View.VISIBLE);
			userprofile.setDistanceUnit("miles");
		} else // km
		{
			imgkm.setVisibility(View.VISIBLE);
			imgmile.setVisibility(View.GONE);
			userprofile.setDistanceUnit("km");
		}
	}

	/**
	 * Unit taps change only the in-memory profile. Back finishes without writing, so those changes
	 * are discarded unless save is tapped first.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.unitscreen_img_back:
			finish();
			break;
		case R.id.unitscreen_rel_cm:

			setLenghtType(true);

			break;
		case R.id.unitscreen_rel_feet:

			setLenghtType(false);

			break;
		case R.id.unitscreen_rel_kilogram:

			setWeightType(1);

			break;
		case R.id.unitscreen_rel_pound:

			setWeightType(2);

			break;
		case R.id.unitscreen_rel_bmrdailysteps:

			setBMRType(true);

			break;
		case R.id.unitscreen_rel_dailystep:

			setBMRType(false);

			break;
		case R.id.unitscreen_rel_km:

			setDistanceType(false);

			break;
		case R.id.unitscreen_rel_miles:

			setDistanceType(true);

			break;
		case R.id.unitscreen_img_save:

			// The whole profile model is written, including any height or weight value converted
			// during this visit.
			dbhelper.insertUserProfile(userprofile);
			if (deviceType
					.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
				// The resync request is sent only when the shared device object exists and reports
				// a connection. Otherwise the new units are stored in the database only.
				if (Utils.BDA != null && Utils.BDA.isConnected()) {
					Utils.BDA
							.deviceIsReadyForCommunication(
									"ClockAndUserSettings", 0,
									false, null);
				}
			}
			Toast.makeText(this,
					"Unit Settings updated successfully", Toast.LENGTH_LONG).show();
			finish();
			break;
		default:
			break;
		}
	}
}
