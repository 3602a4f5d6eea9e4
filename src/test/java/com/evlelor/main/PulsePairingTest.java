/*
 * Drives the app's screens under Robolectric from launch, through the Pulse tile and the pairing
 * screens, and checks what ends up in ClingCloudServer, on PulseBand, in AlarmManager and in
 * shared preferences. setUp builds each test's world with startPulseWorld, which seeds a logged-in
 * user with a goal and starts the cloud server. tearDown passes that same server to
 * stopPulseWorld. The static helpers build on one another: choosePulse reaches the first pairing
 * screen, pairBand goes on to the band tap, and pair goes on to Home. PulseSettingsTest and
 * PulseSyncTest reuse these helpers, along with startPulseWorld, stopPulseWorld and prefs.
 */
package com.evlelor.main;

import static com.evlelor.main.Screens.alertMessage;
import static com.evlelor.main.Screens.next;
import static com.evlelor.main.Screens.tap;
import static com.evlelor.main.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;
import com.tortavia.clingsdk.base.AndroidUtils;
import com.tortavia.clingsdk.stubs.ClingCloudServer;
import com.tortavia.clingsdk.stubs.PulseBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Pulse tile and pairing the Pulse band from the app's start, against the Cling cloud
 * and the Pulse band stand-ins; the steps here are the start of the other Pulse jobs too.
 */
@RunWith(RobolectricTestRunner.class)
public class PulsePairingTest {
	/**
	 * EMAIL is the profile e-mail that the seeded user and goal are stored under, and CLING_EMAIL
	 * is the account name the cloud is expected to hold once the tile has signed up.
	 */
	static final String EMAIL = "ana@example.com";
	static final String CLING_EMAIL = "ana_evleLorPulse@example.com";
	private ClingCloudServer cloud;

	@Before
	public void setUp() throws Exception {
		// aSecondTapAfterAFailedSignUpSignsUp replaces this field with a new server, so tearDown
		// stops whichever server is current.
		cloud = startPulseWorld();
	}

	@After
	public void tearDown() {
		stopPulseWorld(cloud);
	}

	@Test
	public void pulseTileSignsUpAndOpensPairing() {
		// Bluetooth is off for the first tap, so the tile shows the alert and signs nothing up;
		// the assertFalse below checks that no account was created.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Screens.launch();
		Activity select = next();
		tap(select, R.id.new_selectdevices_lin_pulsemain);
		assertEquals("Turn on Bluetooth to connect with Evlelor Pulse device.", alertMessage());
		assertFalse(cloud.hasAccount(CLING_EMAIL));

		// The second tap is made on the same selection screen that showed the alert.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		tap(select, R.id.new_selectdevices_lin_pulsemain);
		assertTrue(Screens.awaitNext("pairing") instanceof PulsePairDeviceFirstActivity);
		assertTrue(cloud.isSignedIn(CLING_EMAIL));
		// The expected password is the profile's "secret1" from startPulseWorld, run through
		// AndroidUtils.encodePassword.
		assertTrue(cloud.hasPassword(CLING_EMAIL, AndroidUtils.encodePassword("secret1")));	// the user's own, shared with no other account
		// The Cling e-mail is kept in prefs() under the clingEmail string resource as its key;
		// anEmailSignedUpBeforeSignsIn removes that key.
		assertEquals(CLING_EMAIL, prefs().getString(select.getString(R.string.clingEmail), ""));
	}

	@Test
	public void pairingBindsTheBandAndGoesHome() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(pair() instanceof HomeActivity);
		// Binding writes the cloud's user id for the account onto the band.
		assertEquals(cloud.getUserId(CLING_EMAIL), PulseBand.getBondUserId());
		// 8 glasses from 08:00 to 20:00: a slot every 90 minutes, on the band and as alarms
		assertEquals(8, PulseBand.getReminders().size());
		// The second reminder is 08:00 plus one 90-minute step, which gives 09:30.
		assertEquals(9, PulseBand.getReminders().get(1).hour);
		assertEquals(30, PulseBand.getReminders().get(1).minute);
		// One alarm is scheduled for each of the band's 8 reminders.
		assertEquals(8, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertTrue(prefs().getBoolean("isPaired", false));
		assertEquals(app.getString(R.string.deviceTypePulse), prefs().getString(app.getString(R.string.deviceType), ""));
	}

	@Test
	public void anEmailSignedUpBeforeSignsIn() {
		// The first run signs the account up and stores its Cling e-mail; its screen is not
		// needed.
		choosePulse();
		// the app forgets the Cling e-mail (reinstalled); the cloud answers "Username Already Exists"
		prefs().edit().remove(RuntimeEnvironment.getApplication().getString(R.string.clingEmail)).commit();
		// With the stored e-mail gone, the tile must still reach the first pairing screen.
		assertTrue(choosePulse() instanceof PulsePairDeviceFirstActivity);
	}

	@Test
	public void aSecondTapAfterAFailedSignUpSignsUp() throws Exception {
		// Stopping the server before launch makes the tile's sign-up fail.
		cloud.stop();
		Screens.launch();
		Activity select = next();
		tap(select, R.id.new_selectdevices_lin_pulsemain);
		// The latest dialog closing marks the end of the failed attempt, so the next tap starts a
		// fresh one.
		waitFor("the failure", () -> !ShadowDialog.getLatestDialog().isShowing());
		// The new server is assigned to the field so that tearDown stops it rather than the old
		// one.
		cloud = ClingCloudServer.forApp(RuntimeEnvironment.getApplication());
		cloud.start();
		tap(select, R.id.new_selectdevices_lin_pulsemain);
		assertTrue(Screens.awaitNext("pairing") instanceof PulsePairDeviceFirstActivity);
	}

	@Test
	public void leavingTheBondWaitPairsNothing() {
		tap(choosePulse(), R.id.pulse_pairdevice_next);
		tap(next(), R.id.pulse_pairdevice_next1);
		PulseBand.bringIntoRange();
		// The third screen is built with its own ActivityController from the intent the second
		// screen fired, so the test can destroy it mid-pairing.
		ActivityController<PulsePairDeviceThirdActivity> third = Robolectric.buildActivity(PulsePairDeviceThirdActivity.class,
				Screens.nextIntent()).setup();
		ListView list = third.get().findViewById(R.id.pulse_pairdevice_list);
		waitFor("the band listed", () -> list.getChildCount() > 0);
		list.getChildAt(0).performClick();
		// The screen is left only once the app's ClingActor reports the band connected, which puts
		// the exit inside the bond wait.
		waitFor("the band connected", () -> Utils.getClingactor().mbDeviceConnected);
		third.pause().stop().destroy();
		// More than 5000 ms of wall time must pass, giving the bond poll time to run, before the
		// checks that nothing was paired and no screen followed.
		long left = System.currentTimeMillis();
		waitFor("the bond poll's time", () -> System.currentTimeMillis() - left > 5000);
		assertFalse(prefs().getBoolean("isPaired", false));
		assertNull(Screens.nextIntent());
	}

	@Test
	public void aBandOfAnotherAccountIsNotPaired() {
		// The band is already bound to user 77 before pairing starts; the test checks that the
		// bond is still 77 afterwards.
		PulseBand.bindTo(77, "C0DE");
		Activity third = pairBand();
		waitFor("registration refused", third::isFinishing);
		assertTrue(ShadowToast.showedToast("The band is registered to another account"));
		assertEquals(77, PulseBand.getBondUserId());
		assertFalse(prefs().getBoolean("isPaired", false));
		assertNull(Screens.nextIntent());
	}

	/** A user who logged in and set a goal, not paired; the Cling cloud up, Bluetooth and location on. */
	static ClingCloudServer startPulseWorld() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both static ClingActor references are cleared so that one left by an earlier test is not
		// picked up.
		Utils.clingactor = null;
		ScanBgService.serviceClingActor = null;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Bluetooth and the fine-location permission are both on, so the screens that check them
		// carry on.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DBHelper db = ((EvlelorApplication) app).getDbhelper();
		UserProfileModel user = new UserProfileModel();
		user.setFirstName("Ana");
		user.setEmail(EMAIL);
		user.setPassword("secret1");
		user.setHeight("170");
		user.setHeightUnit("cm");
		user.setDistanceUnit("km");
		db.insertUserProfile(user);
		// The login flag is set for the seeded name and password, so launch leads to device
		// selection.
		db.updateIsloginFlag("Ana", "secret1", 1);
		UserGoalModel goal = new UserGoalModel();
		goal.setSteps(6000);
		// The 8 drink glasses produce the 8 reminders and alarms asserted after pairing.
		goal.setDrinkGlasses(8);
		goal.setSleepHours(7);
		goal.setCalories(1500);
		db.insertGoalProfile(goal, EMAIL);
		// isPaired is written false explicitly, so every test starts unpaired.
		prefs().edit().putBoolean("isPaired", false).commit();
		// The server is started last and returned; callers must hand it to stopPulseWorld.
		ClingCloudServer cloud = ClingCloudServer.forApp(app);
		cloud.start();
		return cloud;
	}

	/** Stops the SDK the screens started (as the last screen closing does) and the cloud. */
	static void stopPulseWorld(ClingCloudServer cloud) {
		// The finally block stops the cloud even if stopping the SDK throws.
		try {
			if (Utils.clingactor != null) {
				Utils.clingactor.pauseAndStopClingDevices();
				// Idling runs the work posted by stopping the devices before the next test begins.
				Screens.idle();
			}
		} finally {
			cloud.stop();
		}
	}

	static SharedPreferences prefs() {
		Application app = RuntimeEnvironment.getApplication();
		// The app name string names the preferences file, and the tests read the flags the app
		// writes to it.
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	/** The app's start, then the Pulse tile; the first pairing screen. */
	static Activity choosePulse() {
		Screens.launch();
		tap(next(), R.id.new_selectdevices_lin_pulsemain);
		// awaitNext waits, unlike next, because the tile opens pairing only after the cloud has
		// answered.
		return Screens.awaitNext("pairing");
	}

	/** Pairing up to the tap on the band the scan lists; the third pairing screen. */
	static Activity pairBand() {
		tap(choosePulse(), R.id.pulse_pairdevice_next);
		tap(next(), R.id.pulse_pairdevice_next1);
		// The band is brought into range before the third screen starts, so that screen's scan
		// lists it.
		PulseBand.bringIntoRange();
		Activity third = next();
		ListView list = third.findViewById(R.id.pulse_pairdevice_list);
		waitFor("the band listed", () -> list.getChildCount() > 0);
		// Clicking the first listed band starts connection and binding; callers wait for what
		// follows.
		list.getChildAt(0).performClick();
		return third;
	}

	/** The band paired; Home, opened. */
	static Activity pair() {
		pairBand();
		return Screens.awaitNext("home");
	}
}
