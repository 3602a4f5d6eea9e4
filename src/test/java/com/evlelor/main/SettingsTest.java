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

/** J13 Settings, J14 Units, and where the app starts after logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Context app;
	private DBHelper db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = HomeTest.storeUser(true);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	/** The screen a tap on the row starts, or null. */
	private static String opens(Activity screen, int row) {
		while (nextIntent() != null) {
			// what was started before
		}
		tap(screen, row);
		Intent started = nextIntent();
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
		assertEquals(View.GONE, settings.findViewById(R.id.settings_rel_upgrade).getVisibility());

		tap(settings, R.id.settings_rel_addguridan);
		Dialog add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.addgurdianscreen_edt_fullname)).setText("Mum");
		((TextView) add.findViewById(R.id.addgurdianscreen_edt_pno)).setText("5550100");
		add.findViewById(R.id.addguardian_img_save).performClick();
		assertFalse(add.isShowing());
		assertEquals("Mum", text(settings, R.id.setting_txt_contact1));
		assertEquals("5550100", db.getGuardianList(EMAIL).get(0).getPhone());

		// a Pulse band has its own reminder, band settings and firmware screens, and a toggle
		prefs().edit().putString(app.getString(R.string.deviceType), app.getString(R.string.deviceTypePulse)).commit();
		Activity pulse = Screens.open(new Intent(app, SettingsActivity.class));
		assertEquals(null, opens(pulse, R.id.settings_rel_notification));
		assertFalse(prefs().getBoolean(app.getString(R.string.pulseNotificationEnable), true));
		assertEquals(".ReminderPulseActivity", opens(pulse, R.id.settings_rel_reminder));
		assertEquals(".DeviceSettingsActivity", opens(pulse, R.id.settings_rel_devicesettings));
		assertEquals(".FirmwareUpgrade", opens(pulse, R.id.settings_rel_upgrade));
	}

	@Test
	public void unitsAreSavedAndHomeShowsThem() {
		Activity home = HomeTest.openHomeWithBand(db, 3000);
		assertTrue(UltimoBand.isMetric());
		tap(home, R.id.homeactivity_img_settings);
		Activity settings = Screens.next();
		tap(settings, R.id.settings_rel_units);
		Activity units = Screens.next();
		tap(units, R.id.unitscreen_rel_feet);
		tap(units, R.id.unitscreen_rel_pound);
		tap(units, R.id.unitscreen_rel_miles);
		tap(units, R.id.unitscreen_rel_dailystep);
		tap(units, R.id.unitscreen_img_save);
		assertTrue(units.isFinishing());
		UserProfileModel saved = db.getUserProfile();
		// 170 cm is 66.9 in; 60 kg is 132.3 lbs
		assertEquals("5'6\" in, 132 lbs, miles, bmrdaily", saved.getHeight() + " " + saved.getHeightUnit() + ", "
				+ saved.getWeight() + " " + saved.getWeightUnit() + ", " + saved.getDistanceUnit() + ", "
				+ saved.getBMRUnit());
		waitFor("the units on the band", () -> !UltimoBand.isMetric() && UltimoBand.getBmr() == 0);

		tap(settings, R.id.settings_img_back);
		HomeTest.backTo(home);
		// steps only, without the BMR: 3000 × 36992 µkcal
		assertEquals("111 Cal", text(home, R.id.homeactivity_txt_caloriesBurned_value));
		tap(home, R.id.homeactivity_lin_totalStep);
		// the band's sync stored 3000 steps of 68 cm: 2.04 km
		assertEquals("1.26 MILES", text(home, R.id.homeactivity_txt_totalStep_value));
		// 3000 steps of 0.45 × 167 cm (5'6")
		assertEquals("1.4 MILES", text(home, R.id.homeactivity_txt_StepUntilGoal_value));
	}

	@Test
	public void afterLogOutTheAppStartsAtLogin() {
		launch();
		Activity home = Screens.next();
		tap(home, R.id.homeactivity_img_settings);
		Activity settings = Screens.next();
		assertEquals(".LoginActivity", opens(settings, R.id.settings_rel_logout));
		assertTrue(home.isFinishing() && settings.isFinishing());
		assertFalse(db.isUserLogin());

		launch();
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
	}
}
