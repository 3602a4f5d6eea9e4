/*
 * Runs the Settings screen for a stored user. It checks which screen each row starts for an Ultimo
 * and for a Pulse device type, the guardian dialog, the unit switch and what the band and Home
 * show after it, and what logging out leaves. setUp stores the user with HomeTest.storeUser and
 * keeps its DBHelper. prefs opens the same preferences file the app uses, so a test can switch the
 * device type before opening Settings. opens first drains earlier started intents, so it reports
 * only the screen the row's own tap starts.
 */
package com.evlelor.main;

import static com.evlelor.main.HomeTest.EMAIL;
import static com.evlelor.main.HomeTest.text;
import static com.evlelor.main.Screens.launch;
import static com.evlelor.main.Screens.nextIntent;
import static com.evlelor.main.Screens.tap;
import static com.evlelor.main.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.UserProfileModel;
import com.evlelor.stubs.UltimoBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, Units, and where the app starts after logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set in setUp and used by prefs for the file name and keys.
	 */
	private Context app;
	private DBHelper db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The returned DBHelper is the one each test queries for profiles, guardians and the login
		// flag.
		db = HomeTest.storeUser(true);
	}

	/**
	 * The file is named by the app_name string, the same name UltimoBandTest.prefs uses.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	/** The screen a tap on the row starts, or null. */
	private static String opens(Activity screen, int row) {
		// nextIntent idles and pops one started intent each call. The empty loop throws away all
		// of them, so a screen started earlier is not reported as this row's.
		while (nextIntent() != null) {
			// what was started before
		}
		tap(screen, row);
		Intent started = nextIntent();
		// The short class name is relative to the package, so the result reads like
		// ".UnitScreenActivity".
		return started == null ? null : started.getComponent().getShortClassName();
	}

	@Test
	public void settingsRowsGuardianAndNotificationToggle() {
		launch();
		Activity home = Screens.next();
		tap(home, R.id.homeactivity_img_settings);
		Activity settings = Screens.next();
		assertEquals(".UnitScreenActivity", opens(settings, R.id.settings_rel_units));
		assertEquals(".NotificationActivity", opens(settings, R.id.settings_rel_notification));
		assertEquals(".ReminderUltimoActivity", opens(settings, R.id.settings_rel_reminder));
		// With the device type storeUser leaves, the firmware row is hidden. The Pulse part below
		// opens it.
		assertEquals(View.GONE, settings.findViewById(R.id.settings_rel_upgrade).getVisibility());

		tap(settings, R.id.settings_rel_addguridan);
		Dialog add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.addgurdianscreen_edt_fullname)).setText("Mum");
		((TextView) add.findViewById(R.id.addgurdianscreen_edt_pno)).setText("5550100");
		add.findViewById(R.id.addguardian_img_save).performClick();
		// Save closes the guardian dialog, and the new name shows on the first contact row.
		assertFalse(add.isShowing());
		assertEquals("Mum", text(settings, R.id.setting_txt_contact1));
		assertEquals("5550100", db.getGuardianList(EMAIL).get(0).getPhone());

		// a Pulse band has its own reminder, band settings and firmware screens, and a toggle
		prefs().edit().putString(app.getString(R.string.deviceType), app.getString(R.string.deviceTypePulse)).commit();
		// A fresh SettingsActivity reads the Pulse type that commit wrote synchronously just
		// before.
		Activity pulse = Screens.open(new Intent(app, SettingsActivity.class));
		// On a Pulse, the notification row starts no screen. Its tap writes false to
		// pulseNotificationEnable instead, and the default of true in the lookup proves a value
		// was written.
		assertEquals(null, opens(pulse, R.id.settings_rel_notification));
		assertFalse(prefs().getBoolean(app.getString(R.string.pulseNotificationEnable), true));
		assertEquals(".ReminderPulseActivity", opens(pulse, R.id.settings_rel_reminder));
		assertEquals(".DeviceSettingsActivity", opens(pulse, R.id.settings_rel_devicesettings));
		assertEquals(".FirmwareUpgrade", opens(pulse, R.id.settings_rel_upgrade));
	}

	@Test
	public void unitsAreSavedAndHomeShowsThem() {
		UserProfileModel profile = db.getUserProfile();
		profile.setHeight("180");
		profile.setWeight("80");
		db.insertUserProfile(profile);
		// The Home screen opens with a synced band. The 3000 is the step count the comments below
		// rely on.
		Activity home = HomeTest.openHomeWithBand(db, 3000);
		assertTrue(UltimoBand.isMetric());
		// Keeps the band's metric values so the round trip at the end can be compared with them.
		int stride = UltimoBand.getStride(), calorieFactor = UltimoBand.getCalorieFactor(), bmr = UltimoBand.getBmr();
		tap(home, R.id.homeactivity_img_settings);
		Activity settings = Screens.next();
		tap(settings, R.id.settings_rel_units);
		Activity units = Screens.next();
		tap(units, R.id.unitscreen_rel_feet);
		tap(units, R.id.unitscreen_rel_pound);
		tap(units, R.id.unitscreen_rel_miles);
		tap(units, R.id.unitscreen_rel_dailystep);
		tap(units, R.id.unitscreen_img_save);
		// Save finishes the units screen as well as storing the choice.
		assertTrue(units.isFinishing());
		// 180 cm is 70.9 in; 80 kg is 176.4 lbs
		assertEquals("5'11\" in, 176 lbs, miles, bmrdaily", units(db.getUserProfile()));
		// Waits until the band is told imperial units and a BMR of 0, the daily-step-only choice.
		waitFor("the units on the band", () -> !UltimoBand.isMetric() && UltimoBand.getBmr() == 0);
		// the band still gets 180 cm and 80 kg: a stride of 180 × 0.4 × 62.137, the same calorie factor
		assertEquals(4473, UltimoBand.getStride());
		assertEquals(calorieFactor, UltimoBand.getCalorieFactor());

		tap(settings, R.id.settings_img_back);
		// Returns to the same Home activity so its totals are redrawn in the new units.
		HomeTest.backTo(home);
		// steps only, without the BMR: 3000 × 50824 µkcal (176 lbs)
		assertEquals("152 Cal", text(home, R.id.homeactivity_txt_caloriesBurned_value));
		// This tap changes what the total-step box shows, from steps to distance in miles.
		tap(home, R.id.homeactivity_lin_totalStep);
		// the band's sync stored 3000 steps of 72 cm: 2.16 km
		assertEquals("1.34 MILES", text(home, R.id.homeactivity_txt_totalStep_value));
		// 3000 steps of 0.45 × 180 cm (5'11")
		assertEquals("1.5 MILES", text(home, R.id.homeactivity_txt_StepUntilGoal_value));

		// and back: the round trip keeps 180 cm and 80 kg, and the band gets what it got before
		tap(home, R.id.homeactivity_img_settings);
		tap(Screens.next(), R.id.settings_rel_units);
		units = Screens.next();
		// The reverse choices, to check that converting there and back keeps the stored values.
		tap(units, R.id.unitscreen_rel_cm);
		tap(units, R.id.unitscreen_rel_kilogram);
		tap(units, R.id.unitscreen_rel_km);
		tap(units, R.id.unitscreen_rel_bmrdailysteps);
		tap(units, R.id.unitscreen_img_save);
		assertEquals("180 cm, 80 kg, km, bmr", units(db.getUserProfile()));
		// The band gets metric units and its first BMR again, and then its first stride.
		waitFor("the units on the band", () -> UltimoBand.isMetric() && UltimoBand.getBmr() == bmr);
		assertEquals(stride, UltimoBand.getStride());
	}

	/**
	 * Formats the profile as "height unit, weight unit, distance unit, BMR unit" for one-line
	 * comparisons.
	 */
	private static String units(UserProfileModel saved) {
		return saved.getHeight() + " " + saved.getHeightUnit() + ", " + saved.getWeight() + " " + saved.getWeightUnit()
				+ ", " + saved.getDistanceUnit() + ", " + saved.getBMRUnit();
	}

	@Test
	public void afterLogOutTheAppStartsAtLogin() {
		launch();
		Activity home = Screens.next();
		tap(home, R.id.homeactivity_img_settings);
		Activity settings = Screens.next();
		// Logging out starts the login screen.
		assertEquals(".LoginActivity", opens(settings, R.id.settings_rel_logout));
		// Logout also finishes Home and Settings, so Back cannot return to them.
		assertTrue(home.isFinishing() && settings.isFinishing());
		assertFalse(db.isUserLogin());

		launch();
		// After logout the launcher screen sends the user straight on to LoginActivity, shown by
		// the intent it started.
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
	}
}
