/*
 * Tests the Settings rows reached from Home after pairing: the band's settings, the firmware
 * upgrade, and removing the band. Each test reuses PulsePairingTest's world through setUp and
 * tearDown. fromSettings pairs the band, waits for Home's first sync, opens a Settings row, and
 * keeps Home in a field for the last test. text reads a TextView. ok presses the positive button
 * of the latest AlertDialog and then idles.
 */
package com.evlelor.main;

import static com.evlelor.main.PulsePairingTest.CLING_EMAIL;
import static com.evlelor.main.PulsePairingTest.EMAIL;
import static com.evlelor.main.Screens.alertMessage;
import static com.evlelor.main.Screens.next;
import static com.evlelor.main.Screens.tap;
import static com.evlelor.main.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.PulseDeviceSettingsModel;
import com.tortavia.clingsdk.stubs.ClingCloudServer;
import com.tortavia.clingsdk.stubs.PulseBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.function.Supplier;

/** The Pulse band's settings, and firmware and removing the band, opened from Settings. */
@RunWith(RobolectricTestRunner.class)
public class PulseSettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DBHelper db = ((EvlelorApplication) app).getDbhelper();
	private ClingCloudServer cloud;
	/**
	 * fromSettings sets this field; noNewerFirmwareThenBackToHome reads it after closing the
	 * firmware screen.
	 */
	private Activity home;

	@Before
	public void setUp() throws Exception {
		cloud = PulsePairingTest.startPulseWorld();
	}

	@After
	public void tearDown() {
		PulsePairingTest.stopPulseWorld(cloud);
	}

	@Test
	public void bandSettingsAreSavedAndSentToTheBand() {
		Activity settings = fromSettings(R.id.settings_rel_devicesettings);
		// The flip-wrist toggle starts on, since a single tap leaves it stored as 0 and false on
		// the band.
		tap(settings, R.id.devicesettings_img_toggleflipwrist);
		tap(settings, R.id.devicesettings_txt_togglenormaloffdaytime);
		// Tapping the auto-off text opens a number-picker dialog, which is the latest dialog at
		// this point.
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.dialog_pulse_device_settings_numberpicker)).setValue(12);
		picker.findViewById(R.id.dialog_pulse_device_settings_txtDone).performClick();
		// The picked value of 12 is shown with " Sec" appended.
		assertEquals("12 Sec", text(settings, R.id.devicesettings_txt_togglenormaloffdaytime));
		// The bottom row saves the settings and sends them to the band.
		tap(settings, R.id.devicesettings_rel_bottom);

		// Sending is asynchronous, so the test waits for the band's configuration to show 12
		// before reading the stored row.
		waitFor("the band configured", () -> PulseBand.getConfiguration().screenOnTimeGeneral == 12);
		assertFalse(PulseBand.getConfiguration().bUIScreenActivateWristFlip);
		PulseDeviceSettingsModel stored = db.getPulseDeviceSettings();
		assertEquals(0, stored.getFlipWrist());
		assertEquals(12, stored.getNormalAutoOffTime());
	}

	@Test
	public void firmwareUpgradeThenRemoveTheBand() {
		Activity firmware = fromSettings(R.id.settings_rel_upgrade);
		// The firmware screen shows the band's id and its current version before any upgrade.
		assertEquals(PulseBand.getClingId(), text(firmware, R.id.firmwareupgrade_txt_deviceId));
		assertEquals("1.0.0", text(firmware, R.id.firmwareupgrade_txt_firmwareversion));
		// The latest version arrives after the screen opens, so the test waits for it before
		// tapping upgrade.
		waitFor("the latest version", () -> "1.1.0".equals(text(firmware, R.id.firmwareupgrade_txt_latestversion)));
		tap(firmware, R.id.firmwareupgrade_img_upgrade);
		waitFor("the upgrade", () -> ShadowToast.showedToast("Firmware updated successfully"));
		assertEquals(100, ((ProgressBar) firmware.findViewById(R.id.firmwareupgrade_Progress_pulse)).getProgress());
		assertEquals("1.1.0", text(firmware, R.id.firmwareupgrade_txt_firmwareversion));
		assertEquals("1.1.0", PulseBand.getSoftwareVersion());

		// Home started ScanBgService; Android lists it as running
		assertTrue(scanBgService(shadowOf(app)::getNextStartedService));
		// The shadow ActivityManager is given ScanBgService in its running list so that removal
		// finds it running; the later check expects a stop intent for it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ScanBgService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		tap(firmware, R.id.firmwareupgrade_img_remove);
		ok();
		// Removal finishes with an alert; the checks that follow show the bond cleared, the cloud
		// signed out, isPaired false, the profile kept and the water reminders gone.
		waitFor("the band removed", () -> "Cling device remove successfully.".equals(alertMessage()));
		assertEquals(0, PulseBand.getBondUserId());
		assertFalse(cloud.isSignedIn(CLING_EMAIL));
		assertFalse(PulsePairingTest.prefs().getBoolean("isPaired", true));
		assertTrue(db.checkisUserExist());
		assertNull(db.getreminders(EMAIL, "water"));
		assertTrue(scanBgService(shadowOf(app)::getNextStoppedService));
		// Dismissing the success alert opens device selection with the user's e-mail.
		ok();
		Activity select = next();
		assertTrue(select instanceof SelectDeviceActivity);
		assertEquals(EMAIL, select.getIntent().getStringExtra("email"));
	}

	@Test
	public void noNewerFirmwareThenBackToHome() {
		// The band already has the latest version, 1.1.0, so the upgrade is refused.
		PulseBand.setSoftwareVersion("1.1.0");
		Activity firmware = fromSettings(R.id.settings_rel_upgrade);
		waitFor("the latest version", () -> "1.1.0".equals(text(firmware, R.id.firmwareupgrade_txt_latestversion)));
		tap(firmware, R.id.firmwareupgrade_img_upgrade);
		assertEquals("Firmware upgrade is not available", alertMessage());
		ok();
		// Finishing only marks the screen; the activity's controller, read from the shadow's
		// field, then runs pause, stop and destroy so that Home is left on top.
		assertTrue(firmware.isFinishing());
		((ActivityController<?>) ReflectionHelpers.getField(shadowOf(firmware), "controller")).pause().stop().destroy();

		// the band's events reach Home again: it goes away, Home shows it disconnected
		PulseBand.leaveRange();
		// Idling delivers the band's leave event to Home.
		Screens.idle();
		ImageView connection = home.findViewById(R.id.homeactivity_img_connectOrdisconnect);
		assertEquals(R.drawable.device_disconnected, shadowOf(connection.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Pairs the band, lets Home finish its first sync (its ClingActor is then the app's), and opens
	 * a row of Settings.
	 */
	private Activity fromSettings(int row) {
		home = PulsePairingTest.pair();
		// Home's first sync is done once the band has a configuration and the app's ClingActor is
		// the one ScanBgService holds.
		waitFor("Home's first sync", () -> PulseBand.getConfiguration() != null
				&& Utils.getClingactor() == ScanBgService.getServiceClingActor());
		tap(home, R.id.homeactivity_img_settings);
		tap(next(), row);
		return next();
	}

	/** Whether ScanBgService is among the service intents given in turn. */
	private static boolean scanBgService(Supplier<Intent> intents) {
		// Each call takes the next intent off the shadow's queue until null, so the queue is
		// consumed as it is checked.
		for (Intent intent = intents.get(); intent != null; intent = intents.get()) {
			if (ScanBgService.class.getName().equals(intent.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button posted before the caller checks for its effects.
		Screens.idle();
	}
}
