/*
 * Tests the Ultimo band's jobs from the app's start: pairing from the scan dialog, step and sleep
 * history sync, background reconnect, notification categories, and alerts for posted
 * notifications. It also holds the static setup steps the reminder, settings and SOS tests call,
 * in this order: phoneReady resets the phone and the static band handles, signedIn stores a user,
 * paired stores the band as pairing would, and opensHome brings the band into range and launches
 * the app. pairedUserOpensHome chains these and waits for Home's first sync. Services a test
 * builds are kept in a field and destroyed in tearDown.
 */
package com.evlelor.main;

import static com.evlelor.main.Screens.alertMessage;
import static com.evlelor.main.Screens.launch;
import static com.evlelor.main.Screens.tap;
import static com.evlelor.main.Screens.texts;
import static com.evlelor.main.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;
import com.evlelor.stubs.UltimoBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

/**
 * The Ultimo band's jobs from the app's start, against the band stand-in: pair, history
 * sync, background reconnect, notification categories, phone notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class UltimoBandTest {
	private EvlelorApplication app;
	/**
	 * Any service type a test builds, so tearDown can destroy it.
	 */
	private ServiceController<? extends Service> service;

	@Before
	public void setUp() {
		app = (EvlelorApplication) RuntimeEnvironment.getApplication();
		phoneReady();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void pairsTheBandTheScanFinds() {
		signedIn();
		UltimoBand.bringIntoRange();
		launch();
		// With isPaired false the app starts at device selection; this tap picks the Ultimo band.
		tap(Screens.next(), R.id.new_selectdevices_lin_ultimomain);
		tap(Screens.next(), R.id.ultimo_pairdevice_next2);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstscanning);
		// The scan fills the list asynchronously, so the test waits for the first row.
		waitFor("the band listed", () -> list.getAdapter().getCount() > 0);
		ListAdapter rows = list.getAdapter();
		// The row shows the band's name and address, each on its own line.
		assertEquals(UltimoBand.NAME + "\n" + UltimoBand.ADDRESS + "\n", texts(rows.getView(0, null, list)));
		rows.getView(0, null, list).performClick();

		// String.valueOf turns a null message into "null", so polling before any alert is showing
		// does not throw.
		waitFor("the paired message", () -> String.valueOf(alertMessage()).contains("successfully paired"));
		// The first two writes pairing sends, compared exactly as the band recorded them.
		assertEquals("[f804 03FFFF, f804 013F10]", UltimoBand.getWrites().subList(0, 2).toString());
		assertEquals(6000, UltimoBand.getStepGoal());
		// Worked: 10×60 kg = 600, 6.25×170 cm = 1062.5, 5×30 years = 150; 600 + 1062.5 − 150 − 161
		// = 1351.5, which the band holds ×100 as 135150.
		assertEquals(135150, UltimoBand.getBmr());	// Mifflin-St Jeor, female: 600 + 1062.5 - 150 - 161
		assertEquals("08:00-20:00/90", UltimoBand.getReminder("water"));
		// The eight water slots from 08:00 to 20:00, as in ReminderTest.SLOTS_8_TO_20.
		assertEquals(8, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
		assertEquals(UltimoBand.ADDRESS, app.getDbhelper().getDeviceMac());
		assertTrue(prefs().getBoolean("isPaired", false));
		assertEquals(app.getString(R.string.deviceTypeUltimo), prefs().getString(app.getString(R.string.deviceType), null));
		// Pairing starts ScanBgService; this reads the first service the app started.
		assertEquals(ScanBgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.next() instanceof HomeActivity);
	}

	@Test
	public void leavingThePairingScreenAsTheBandIsSetUpKeepsTheAppRunning() {
		signedIn();
		UltimoBand.bringIntoRange();
		launch();
		tap(Screens.next(), R.id.new_selectdevices_lin_ultimomain);
		// Built here, not through Screens.open, so the test keeps the controller and can destroy
		// the screen while setup is still running.
		ActivityController<UltimoPairDevicesActivity> pairing = Robolectric.buildActivity(UltimoPairDevicesActivity.class,
				Screens.nextIntent()).setup();
		tap(pairing.get(), R.id.ultimo_pairdevice_next2);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstscanning);
		waitFor("the band listed", () -> list.getAdapter().getCount() > 0);
		list.getAdapter().getView(0, null, list).performClick();
		waitFor("the band set up", () -> prefs().getBoolean("isPaired", false));
		// The pairing screen goes away once isPaired is written, while setup may still be in
		// flight.
		pairing.pause().stop().destroy();
		// Runs three seconds of the main looper's delayed work after the screen is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotNull(ScanBgService.serviceBDA);	// the band is handed to the background service
	}

	@Test
	public void homeSyncsStepAndSleepHistoryOnOpenAndOnPull() throws Exception {
		UltimoBand.addStepDay(0, 4500, 40);
		UltimoBand.addStepDay(1, 8000, 65);
		UltimoBand.addSleep(1, "23:00", tenMinutes(12, 8));
		// tenMinutes builds per-slot arrays: 12 slots of 8 for the day before, 30 slots of 20 for
		// today.
		UltimoBand.addSleep(0, "01:00", tenMinutes(30, 20));
		Activity home = pairedUserOpensHome();
		assertEquals("4500", text(home, R.id.homeactivity_txt_totalStep_value));
		assertEquals("6 hr", text(home, R.id.homeactivity_txt_sleep_value));
		// The previous-day arrow shows day 1's values from the same first sync.
		tap(home, R.id.homeactivity_img_previouDay);
		assertEquals("8000", text(home, R.id.homeactivity_txt_totalStep_value));
		assertEquals("1 hr", text(home, R.id.homeactivity_txt_sleep_value));

		// Changes today's steps on the band. Only a new sync can show 5200.
		UltimoBand.addStepDay(0, 5200, 45);
		// Clears the toast from the first sync, so the wait below sees only the pull's toast.
		ShadowToast.reset();
		pullToRefresh(home);
		waitFor("the sync", () -> "Data sync successfully".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Today", text(home, R.id.homeactivity_txt_currentDay));
		assertEquals("5200", text(home, R.id.homeactivity_txt_totalStep_value));
	}

	@Test
	public void backgroundServiceReconnectsTheBandOnItsTimer() {
		pairedUserOpensHome();
		// Built with the intent the app started the service with, so onStartCommand gets what the
		// app sent.
		service = Robolectric.buildService(ScanBgService.class, startedService(ScanBgService.class)).create().startCommand(0, 1);
		UltimoBand.leaveRange();
		waitFor("the link lost", () -> !ScanBgService.serviceBDA.isConnected());
		// Counts the f801 writes so far. A reconnection shows up as at least one more.
		int settingsSent = writesTo("f801");
		UltimoBand.bringIntoRange();
		waitFor("the reconnection", () -> writesTo("f801") > settingsSent);
		assertTrue(UltimoBand.isConnected() && ScanBgService.serviceBDA.isConnected());
	}

	@Test
	public void notificationCategoriesAreSavedAndSentToTheBand() {
		Activity home = pairedUserOpensHome();
		tap(home, R.id.homeactivity_img_settings);
		Activity settings = Screens.next();
		tap(settings, R.id.settings_rel_notification);
		Activity notifications = Screens.next();
		// Turns one category off before Save.
		tap(notifications, R.id.notificationscreen_img_facebook);
		tap(notifications, R.id.notificationscreen_img_save);
		assertTrue(notifications.isFinishing());
		// The database stores that category as 0.
		assertEquals(0, app.getDbhelper().getnotificationSettings().getFacebook());
		waitFor("the categories on the band", () -> UltimoBand.getNotificationMask() == 0xFFDF);
	}

	@Test
	public void aWhatsAppMessageAlertsTheBand() {
		pairedUserOpensHome();
		// Created but not started, so notifications are passed in by calling onNotificationPosted
		// directly.
		service = Robolectric.buildService(NotificationService.class, startedService(NotificationService.class)).create();
		// Only a ticker is set on the notification. The package is given when the
		// StatusBarNotification is built below.
		Notification message = new Notification.Builder(app, "chats").setTicker("Bo: hi").build();
		((NotificationService) service.get()).onNotificationPosted(new StatusBarNotification("com.whatsapp",
				"com.whatsapp", 1, null, 10123, 0, message, Process.myUserHandle(), null, System.currentTimeMillis()));
		// The band must record alert code 7 for a notification from that package.
		waitFor("the alert on the band", () -> UltimoBand.getLastAlert() == 7);
	}

	// ---- the state earlier jobs leave; shared with the other Ultimo and SOS tests ----

	/** Bluetooth on, location on and allowed, notification access given; no actor from an earlier test. */
	static void phoneReady() {
		Context app = RuntimeEnvironment.getApplication();
		// The Bluetooth adapter is reported as enabled, so the app can scan and connect.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Notification access is given by listing NotificationService in the secure setting, as
		// package/class.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				app.getPackageName() + "/" + NotificationService.class.getName());
		// Clears the static band handles, so a connection held in static fields by an earlier test
		// is not seen here.
		ScanBgService.serviceBDA = null;
		Utils.BDA = null;
	}

	/** A user as the app's login stores one: profile, default goals, logged in, not paired. */
	static void signedIn() {
		DBHelper db = ((EvlelorApplication) RuntimeEnvironment.getApplication()).getDbhelper();
		UserProfileModel p = new UserProfileModel();
		p.setFirstName("Ana");
		p.setLastName("Lee");
		p.setEmail("ana@example.com");
		p.setPassword("secret1");
		p.setGender("Female");
		p.setHeight("170");
		p.setHeightUnit("cm");
		p.setWeight("60");
		p.setWeightUnit("kg");
		// One day past the birthday, so the age is 30 whatever today's date is.
		p.setDOB(LocalDate.now().minusYears(30).minusDays(1).toString());	// 30 years old
		db.insertUserProfile(p);
		UserGoalModel goal = new UserGoalModel();
		goal.setCalories(1500.0);
		goal.setDrinkGlasses(8);
		goal.setSleepHours(7);
		goal.setSteps(6000);
		goal.setUserEmail(p.getEmail());
		db.insertGoalProfile(goal, p.getEmail());
		// Marks the stored user as logged in, so the launcher goes on past the login screen.
		db.updateIsloginFlag("Ana", "secret1", 1);
		// isPaired false sends the launched app to device selection rather than Home.
		prefs().edit().putBoolean("isPaired", false).commit();
	}

	/** The app's start for a user whose band was paired, until Home's sync ends. */
	static Activity pairedUserOpensHome() {
		signedIn();
		paired();
		Activity home = opensHome();
		// Returns only after Home's first sync toast, so callers find synced data and a connected
		// band.
		waitFor("Home's sync", () -> "Data sync successfully".equals(ShadowToast.getTextOfLatestToast()));
		return home;
	}

	/** The band as pairing stores it. */
	static void paired() {
		Context app = RuntimeEnvironment.getApplication();
		((EvlelorApplication) app).getDbhelper().insertDeviceInfo(UltimoBand.NAME, UltimoBand.ADDRESS);
		// The device type decides which reminder and settings screens the app opens.
		prefs().edit().putBoolean("isPaired", true)
				.putString(app.getString(R.string.deviceType), app.getString(R.string.deviceTypeUltimo)).commit();
	}

	/** The band comes into range and the app starts (to Home for a paired user). */
	static Activity opensHome() {
		// The band must be in range before launch so Home's sync can connect.
		UltimoBand.bringIntoRange();
		launch();
		return Screens.next();
	}

	/** The intent the app started its service of that class with. */
	static Intent startedService(Class<? extends Service> type) {
		Intent intent;
		// Drains the started-services queue until a match. Any started service skipped on the way
		// is lost to later callers.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		// Fails the test when no service of that class was started, or all were drained before.
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	static String text(Activity screen, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// id is not on the screen.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		// The same file and name that SettingsTest.prefs uses.
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	private static int writesTo(String characteristic) {
		int count = 0;
		for (UltimoBand.Write write : UltimoBand.getWrites()) {
			// Compares the characteristic of each recorded write with the given one.
			count += write.characteristic.equals(characteristic) ? 1 : 0;
		}
		return count;
	}

	private static int[] tenMinutes(int slots, int moves) {
		// One entry per slot, all set to the same value: tenMinutes(12, 8) gives twelve 8s.
		int[] values = new int[slots];
		Arrays.fill(values, moves);
		return values;
	}

	/** The end of a pull on Home: SwipeRefreshLayout calls its listener (the support library keeps it in mListener). */
	static void pullToRefresh(Activity home) throws ReflectiveOperationException {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeContainer))).onRefresh();
	}
}
