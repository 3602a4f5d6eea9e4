/*
 * Drives the Home screen over days stored straight into the app's database, in the form the band
 * sync stores them, then reads back the tiles, charts and marker popup as text. Every test starts
 * with Ana's stored profile and 6000-step goal. storeDay, day and date count days back from the
 * current date in the same way. The static helpers are also used by other tests to store users,
 * open Home with a synced band and simulate returning to a screen. The expected strings encode the
 * app's rules: the percentage is truncated and capped at 100, and steps left never go below zero.
 */
package com.evlelor.main;

import static com.evlelor.main.Screens.launch;
import static com.evlelor.main.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.PerDayGoalModel;
import com.evlelor.model.SleepDataModel;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;
import com.evlelor.stubs.UltimoBand;
import com.tortavia.clingsdk.model.MinuteData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Calendar;

/** Home: the shown day's tiles, day browsing and charts; the goal, unit and day rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	static final String EMAIL = "ana@example.com";
	private DBHelper db;

	@Before
	public void setUp() {
		db = storeUser(true);
	}

	/**
	 * A logged-in user stored as LoginActivity stores one: 170 cm, 60 kg, 36 years old, with the
	 * default goals (6000 steps) or none. Without an isPaired preference the start goes to Home.
	 */
	static DBHelper storeUser(boolean withGoal) {
		DBHelper db = ((EvlelorApplication) RuntimeEnvironment.getApplication()).getDbhelper();
		UserProfileModel profile = new UserProfileModel();
		profile.setFirstName("Ana");
		profile.setLastName("Lee");
		profile.setEmail(EMAIL);
		profile.setPassword("secret1");
		profile.setGender("Female");
		profile.setHeight("170");
		profile.setHeightUnit("cm");
		profile.setWeight("60");
		profile.setWeightUnit("kg");
		// The DOB is set 36 years before today, so the age shown is 36 on whatever day the test
		// runs.
		profile.setDOB(LocalDate.now().minusYears(36).toString());
		db.insertUserProfile(profile);
		UserGoalModel goal = new UserGoalModel();
		goal.setCalories(1500.0);
		goal.setDrinkGlasses(8);
		goal.setSleepHours(7);
		goal.setSteps(6000);
		// With withGoal false no goal row is stored, which the onboarding tests rely on.
		if (withGoal) {
			db.insertGoalProfile(goal, EMAIL);
		}
		// This matches on first name and password, so it must come after insertUserProfile.
		db.updateIsloginFlag("Ana", "secret1", 1);
		return db;
	}

	static Calendar day(int daysAgo) {
		Calendar day = Calendar.getInstance();
		// The value is negated so that a positive daysAgo goes back in time, and Calendar rolls
		// over months and years: one day before March 1 is the last day of February.
		day.add(Calendar.DATE, -daysAgo);
		return day;
	}

	static String date(int daysAgo) {
		// Dates use the app's own formatter, so stored dates match the ones Home looks up and
		// shows.
		return Utils.dateViewFormatter.format(day(daysAgo).getTime());
	}

	/** A day's totals as the Ultimo band's sync stores them (distance in km). */
	static void storeDay(DBHelper db, int daysAgo, int steps, double km, int glasses) {
		PerDayGoalModel model = new PerDayGoalModel();
		model.setDate(date(daysAgo));
		model.setTotalSteps(steps);
		model.setDistance(km);
		db.insertPerDayGoal(model, EMAIL);
		// Glasses are stored by a separate call, keyed by the same email and date.
		db.insertPerDayWaterGoal(glasses, EMAIL, date(daysAgo));
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The user comes back to a screen: it is paused and resumed, as Android does. */
	static void backTo(Activity screen) {
		// The screen is paused and then resumed, and idle runs any work that was posted.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
		Screens.idle();
	}

	/**
	 * The user's Ultimo band, paired as pairing stores it and in range, with steps counted today:
	 * Home connects to it and syncs on opening, as the app does.
	 */
	static HomeActivity openHomeWithBand(DBHelper db, int stepsToday) {
		Application app = RuntimeEnvironment.getApplication();
		ScanBgService.serviceBDA = null;	// the app's shared band actor outlives an application
		// Both shared band references are cleared, so the new application does not reuse an old
		// one.
		Utils.BDA = null;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Fine location is granted up front, so a permission check passes without a prompt.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		db.insertDeviceInfo(UltimoBand.NAME, UltimoBand.ADDRESS);
		UltimoBand.addStepDay(0, stepsToday, 30);
		UltimoBand.bringIntoRange();
		launch();
		HomeActivity home = (HomeActivity) Screens.next();
		// Returns only once the sync toast shows, so Home's tiles already reflect the band's
		// steps.
		Screens.waitFor("the band's sync", () -> "Data sync successfully".equals(ShadowToast.getTextOfLatestToast()));
		return home;
	}

	/** Taps a chart at the middle of the n-th of its slots and returns what the marker popup shows. */
	private static String tapChart(HomeActivity home, int id, int slot, int slots) {
		View chart = home.findViewById(id);
		// This is the centre of the slot: slot 2 of 6 on a 600 px chart gives x = 600 × 2.5 / 6 =
		// 250.
		float x = chart.getWidth() * (slot + 0.5f) / slots;
		float y = chart.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart count as a tap, which selects the entry
		// and fills the marker view mv.
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		String shown = ((TextView) home.mv.findViewById(R.id.tvContent)).getText().toString();
		TextView time = (TextView) home.mv.findViewById(R.id.tvContentTime);
		// The time is appended only when visible, giving "72 12:00" on a line chart but just the
		// value on a bar chart.
		return time.getVisibility() == View.VISIBLE ? shown + " " + time.getText() : shown;
	}

	/** The bar of that day in the week chart (Sunday first). */
	private static int bar(int daysAgo) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives bar index 0 to 6.
		return day(daysAgo).get(Calendar.DAY_OF_WEEK) - 1;
	}

	private static String tiles(Activity home) {
		return text(home, R.id.homeactivity_txt_currentDay) + " | " + text(home, R.id.homeactivity_txt_Progress_value)
				+ " | " + text(home, R.id.homeactivity_txt_totalStep_value) + " / "
				+ text(home, R.id.homeactivity_txt_StepUntilGoal_value) + " | "
				+ text(home, R.id.homeactivity_txt_waterintake_value) + " | " + text(home, R.id.homeactivity_txt_sleep_value);
	}

	@Test
	public void homeShowsTheDayTheBandSynced() {
		storeDay(db, 0, 3000, 2.4, 5);
		storeDay(db, 1, 4000, 0, 3);
		for (int slot = 0; slot < 7; slot++) {
			SleepDataModel sleep = new SleepDataModel();
			sleep.setDate(date(0));
			// slot / 6 gives the hour and slot % 6 the tens of minutes, so slots 0 to 5 are 01:00
			// to 01:50 and slot 6 is 02:00.
			sleep.setTime(String.format("%02d:%d0", 1 + slot / 6, slot % 6));
			sleep.setDeepsleeptime(slot < 4 ? 10 : 0);
			sleep.setSlightsleeptime(slot < 4 ? 0 : 10);
			db.insertUsersleepScore(sleep, EMAIL);
		}
		launch();
		HomeActivity home = (HomeActivity) Screens.next();
		// Steps left are 6000 − 3000. Sleep is 4 deep slots and 3 light slots of 10 minutes each,
		// 70 minutes in all.
		assertEquals("Today | 50% | 3000 / 3000 | 5 Glass | 1 hr 10 min", tiles(home));
		tap(home, R.id.homeactivity_lin_totalStep);
		// Tapping the steps tile switches it to distance, showing the stored 2.4 km.
		assertEquals("2.4 KM", text(home, R.id.homeactivity_txt_totalStep_value));
		// 3000 steps of 0.45 × 170 cm
		assertEquals("2.29 KM", text(home, R.id.homeactivity_txt_StepUntilGoal_value));
		tap(home, R.id.homeactivity_lin_StepUntilGoal);

		tap(home, R.id.homeactivity_img_previouDay);
		// a past day burns 37080 µkcal a step and the whole day's BMR (1321.5 kcal)
		assertEquals(date(1) + " | 66% | 4000 / 2000 | 3 Glass | 0 hr", tiles(home));
		// 4000 steps × 0.03708 kcal = 148.3 kcal, plus 1321.5 gives 1469.8, which is shown rounded
		// as 1470; 4000 / 6000 truncates to 66%.
		assertEquals("1470 Cal", text(home, R.id.homeactivity_txt_caloriesBurned_value));
		// The popup groups thousands with a comma.
		assertEquals("4,000", tapChart(home, R.id.chart, bar(1), 7));
		tap(home, R.id.homeactivity_img_graph_water);
		assertEquals("WATER INTAKE", text(home, R.id.homeactivity_txt_graphHeader));
		assertEquals("3", tapChart(home, R.id.chart, bar(1), 7));
		tap(home, R.id.homeactivity_img_graph_calories);
		assertEquals("1,470", tapChart(home, R.id.chart, bar(1), 7));

		tap(home, R.id.homeactivity_img_nextDay);
		// Next returns to the current day.
		assertEquals("Today", text(home, R.id.homeactivity_txt_currentDay));
		tap(home, R.id.homeactivity_img_graph_sleep);
		assertEquals("SLEEP", text(home, R.id.homeactivity_txt_graphHeader));
		// six 10-minute slots from 01:00 to 02:00, each labelled with its end
		assertEquals("01:30", tapChart(home, R.id.chart, 2, 6));

		home.onBackPressed();
		Screens.idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void pulseBandHomeShowsHeartRateAndSkinTemperature() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
				.putString(app.getString(R.string.deviceType), app.getString(R.string.deviceTypePulse)).commit();
		Calendar midnight = day(0);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		// These are seconds since the epoch at local midnight, the unit minuteTimeStamp uses.
		long start = midnight.getTimeInMillis() / 1000;
		// 90 minutes asleep from 02:00 (60 sound, 30 light), then a reading every 10 minutes from 06:00 to 18:00
		for (int minute = 120; minute < 210; minute++) {
			MinuteData data = new MinuteData();
			data.minuteTimeStamp = start + minute * 60;
			data.sleepState = minute < 180 ? 3 : 2;
			db.insertMinuteData(data, date(0), String.format("%02d:%02d", minute / 60, minute % 60), EMAIL);
		}
		// The bound is inclusive, so 18:00 is read, and only that last reading carries 80 bpm and
		// 34.2 ℃.
		for (int minute = 360; minute <= 1080; minute += 10) {
			MinuteData data = new MinuteData();
			data.minuteTimeStamp = start + minute * 60;
			data.wSteps = 50;
			data.distance = 40;
			data.calories = 5;
			data.heartRate = minute == 1080 ? 80 : 72;
			data.skinTemperature = minute == 1080 ? 34.2 : 33.5;
			db.insertMinuteData(data, date(0), String.format("%02d:%02d", minute / 60, minute % 60), EMAIL);
		}
		// The minute rows are rolled up into the day totals the tiles then show.
		db.rollUpMinuteDataByDate(date(0), EMAIL);

		launch();
		HomeActivity home = (HomeActivity) Screens.next();
		// 73 readings of 50 steps, 40 m and 5 kcal
		assertEquals("Today | 60% | 3650 / 2350 | 0 Glass | 1 hr 30 min", tiles(home));
		assertEquals("365 Cal", text(home, R.id.homeactivity_txt_caloriesBurned_value));
		assertEquals("80 BPM at 18:00 | 34.2 \u2103 at 18:00", text(home, R.id.homeactivity_txt_heartRate_value)
				+ text(home, R.id.homeactivity_txt_heartRate_time) + " | " + text(home, R.id.homeactivity_txt_SkinTemp_value)
				+ text(home, R.id.homeactivity_txt_SkinTemp_time));
		tap(home, R.id.homeactivity_lin_totalStep);
		// 73 readings × 40 m = 2920 m, shown as 2.92 km.
		assertEquals("2.92 KM", text(home, R.id.homeactivity_txt_totalStep_value));

		tap(home, R.id.homeactivity_img_graph_HeartRate);
		assertEquals("HEART RATE", text(home, R.id.homeactivity_txt_graphHeader));
		assertEquals(View.VISIBLE, home.findViewById(R.id.Linechart).getVisibility());
		assertTrue(tapChart(home, R.id.Linechart, 71, 143).matches("72 1\\d:\\d0"));
		tap(home, R.id.homeactivity_img_graph_Skintemp);
		assertTrue(tapChart(home, R.id.Linechart, 71, 143).matches("33\\.5 1\\d:\\d0"));
		tap(home, R.id.homeactivity_img_graph_sleep);
		// one slot a minute from 02:00 to 03:29
		assertEquals("02:44", tapChart(home, R.id.chart, 44, 89));
		tap(home, R.id.homeactivity_img_previouDay);
		// a day with no sleep: a slot a minute over the whole day
		assertEquals("12:00", tapChart(home, R.id.chart, 720, 1440));
	}

	@Test
	public void stepGoalPercentage() {
		// 7000 is over the goal, 5999 is just under it, day 2 has only water, and day 3 has
		// nothing stored.
		storeDay(db, 0, 7000, 0, 0);
		storeDay(db, 1, 5999, 0, 0);
		storeDay(db, 2, 0, 0, 4);
		launch();
		Activity home = Screens.next();
		// past the goal: 100% and nothing left
		assertEquals("Today | 100% | 7000 / 0 | 0 Glass | 0 hr", tiles(home));
		tap(home, R.id.homeactivity_img_previouDay);
		// truncated, not rounded up to the goal
		assertEquals(date(1) + " | 99% | 5999 / 1 | 0 Glass | 0 hr", tiles(home));
		tap(home, R.id.homeactivity_img_previouDay);
		assertEquals(date(2) + " | 0% | 0 / 6000 | 4 Glass | 0 hr", tiles(home));
		tap(home, R.id.homeactivity_img_previouDay);
		// A day with no stored row shows zeros and the whole goal left.
		assertEquals(date(3) + " | 0% | 0 / 6000 | 0 Glass | 0 hr", tiles(home));
	}

	@Test
	public void distanceAndCaloriesInTheProfilesUnits() {
		UserProfileModel profile = db.getUserProfile();
		profile.setGender("Male");
		// 70 inches × 2.54 = 177.8 cm, and 176 lbs ÷ 2.2046 ≈ 79.8 kg.
		profile.setHeight("5'10\"");
		profile.setHeightUnit("in");
		profile.setWeight("176");
		profile.setWeightUnit("lbs");
		profile.setDistanceUnit("miles");
		// Inserting again with the same email replaces the stored profile, which the later asserts
		// rely on.
		db.insertUserProfile(profile);
		storeDay(db, 1, 4000, 2.4, 0);
		launch();
		Activity home = Screens.next();
		tap(home, R.id.homeactivity_img_previouDay);
		// 79.8 kg, 177.8 cm: 203.3 kcal of steps and a male BMR of 1734.6 kcal
		assertEquals("1938 Cal", text(home, R.id.homeactivity_txt_caloriesBurned_value));
		tap(home, R.id.homeactivity_lin_totalStep);
		// 2.4 km ÷ 1.609 ≈ 1.49 miles.
		assertEquals("1.49 MILES", text(home, R.id.homeactivity_txt_totalStep_value));
		// 2000 steps of 0.45 × 177 cm
		assertEquals("0.98 MILES", text(home, R.id.homeactivity_txt_StepUntilGoal_value));
	}

	@Test
	public void dayBrowsingStopsAtToday() {
		storeDay(db, 0, 100, 0, 0);
		storeDay(db, 1, 200, 0, 0);
		storeDay(db, 2, 300, 0, 0);
		launch();
		Activity home = Screens.next();
		// Next on the current day stays put, even when tapped twice.
		tap(home, R.id.homeactivity_img_nextDay);
		tap(home, R.id.homeactivity_img_nextDay);
		assertEquals("Today 100", text(home, R.id.homeactivity_txt_currentDay) + " "
				+ text(home, R.id.homeactivity_txt_totalStep_value));
		tap(home, R.id.homeactivity_img_previouDay);
		tap(home, R.id.homeactivity_img_previouDay);
		tap(home, R.id.homeactivity_img_nextDay);
		// Going back two days and then forward one lands on yesterday.
		assertEquals(date(1) + " 200", text(home, R.id.homeactivity_txt_currentDay) + " "
				+ text(home, R.id.homeactivity_txt_totalStep_value));
	}
}
