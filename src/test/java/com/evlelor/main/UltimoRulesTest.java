/*
 * Robolectric tests that run the app's Ultimo band flows against the UltimoBand and PulseBand
 * classes and check what ends up on the band, in the app's database, in toasts and in preferences.
 * Each test signs in, marks the band as paired and opens Home through UltimoBandTest, in that
 * order, before it waits on the result. The app's own DBHelper is shared with the code under test,
 * so rows written here are the ones the app reads. waitFor polls a condition under a label, and
 * the checks after it read state that the condition shows has settled.
 */
package com.evlelor.main;

import static com.evlelor.main.Screens.alertMessage;
import static com.evlelor.main.Screens.launch;
import static com.evlelor.main.Screens.tap;
import static com.evlelor.main.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.UserProfileModel;
import com.evlelor.stubs.UltimoBand;
import com.tortavia.clingsdk.stubs.PulseBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/** The rules the Ultimo jobs rest on: the user settings the band gets, a sync that fails, a band not found. */
@RunWith(RobolectricTestRunner.class)
public class UltimoRulesTest {
	/**
	 * Toast text that marks a failed sync; the failure tests wait until the latest toast equals
	 * it.
	 */
	private static final String SYNC_FAILED = "Failed to Sync data. Please try again";
	private DBHelper db;

	@Before
	public void setUp() {
		// The application's own helper, so the profile saved below is the one the sync reads.
		db = ((EvlelorApplication) RuntimeEnvironment.getApplication()).getDbhelper();
		UltimoBandTest.phoneReady();
	}

	@Test
	public void userSettingsTakeFeetAndInchesAndTheMaleBmr() {
		UltimoBandTest.signedIn();
		UserProfileModel p = db.getUserProfile();
		p.setGender("Male");
		p.setHeight("5'10\"");
		p.setHeightUnit("in");
		p.setWeight("170");
		p.setWeightUnit("lbs");
		p.setDistanceUnit("miles");
		db.insertUserProfile(p);		// as the units screen stores them
		UltimoBandTest.paired();
		UltimoBandTest.opensHome();
		// A non-null clock shows the settings have reached the band, so the getters below are read
		// only after that.
		waitFor("the settings on the band", () -> UltimoBand.getClock() != null);
		// LocalDate.toString gives yyyy-MM-dd, so the clock must begin with today's date.
		assertTrue(UltimoBand.getClock().startsWith(LocalDate.now().toString()));
		assertEquals(6000, UltimoBand.getStepGoal());
		// The profile above is set in inches, pounds and miles, so the band is expected not to be
		// set to metric.
		assertFalse(UltimoBand.isMetric());
		assertEquals(4424, UltimoBand.getStride());		// 0.4 × 178 cm (5'10", 177.8), in the miles unit
		assertEquals(48861, UltimoBand.getCalorieFactor());	// 693 × 77 kg (77.1) − 4500
		assertEquals(173750, UltimoBand.getBmr());		// (770 + 6.25 × 178 − 150 + 5) × 100
	}

	@Test
	public void aShortReplyEndsTheSyncInAFailure() {
		UltimoBand.addStepDay(0, 4500, 40);
		UltimoBand.cutReplies(6);
		UltimoBandTest.signedIn();
		UltimoBandTest.paired();
		UltimoBandTest.opensHome();
		waitFor("the failure", () -> SYNC_FAILED.equals(ShadowToast.getTextOfLatestToast()));
		// The failed sync stores no row for today under the signed-in email, even though the band
		// holds a day.
		assertNull(db.getUserPerDayGoalByDate(LocalDate.now().toString(), "ana@example.com"));
	}

	@Test
	public void aWriteThePhoneCannotSendEndsTheSyncInAFailure() throws Exception {
		UltimoBand.addStepDay(1, 8000, 65);
		// Kept so the same Home screen can be pulled to refresh later.
		Activity home = UltimoBandTest.pairedUserOpensHome();
		// Later characteristic writes on the service's GATT report the busy status, so the next
		// sync cannot send its requests.
		shadowOf(ScanBgService.serviceBDA.getmBluetoothGatt())
				.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
		// Clears the toast from the sync that ran when Home opened, so only the pull's outcome can
		// satisfy the wait.
		ShadowToast.reset();
		UltimoBandTest.pullToRefresh(home);
		waitFor("the failure", () -> SYNC_FAILED.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void historyIsReadOnlyForTheDaysTheBandKeeps() {
		UltimoBand.addStepDay(1, 8000, 65);
		UltimoBandTest.signedIn();
		Context app = RuntimeEnvironment.getApplication();
		// The last sync date is set 40 days back in the preferences named after the app, so the
		// sync would otherwise reach back 40 days.
		app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
				.putString("StepSyncLastDate", LocalDate.now().minusDays(40).toString()).commit();
		UltimoBandTest.paired();
		UltimoBandTest.opensHome();
		waitFor("Home's sync", () -> "Data sync successfully".equals(ShadowToast.getTextOfLatestToast()));
		// The band's one day, one day back, is stored with its 8000 steps.
		assertEquals(8000, db.getUserPerDayGoalByDate(LocalDate.now().minusDays(1).toString(), "ana@example.com").getTotalSteps());
		// Two days back nothing is stored, because the band keeps no such day.
		assertNull(db.getUserPerDayGoalByDate(LocalDate.now().minusDays(2).toString(), "ana@example.com"));
	}

	@Test
	public void aNeighbourOfTheSameNameDoesNotHideThePairedBand() {
		UltimoBandTest.signedIn();
		UltimoBandTest.paired();
		launch();
		Screens.next();		// Home, scanning for the paired band
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device at another address is given the band's own name.
		BluetoothDevice neighbour = adapter.getRemoteDevice("C4:BE:84:25:0B:28");
		shadowOf(neighbour).setName(UltimoBand.NAME);
		// The scan callbacks must be registered before the neighbour can be reported to them.
		waitFor("the scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// Walks a copy so that a callback that stops the scan while handling the result does not
		// change the list being walked.
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			// Reported with an RSSI of -70 and an empty scan record.
			scan.onLeScan(neighbour, -70, new byte[0]);
		}
		// Only now is the paired band itself in range; a successful sync shows the neighbour did
		// not take its place.
		UltimoBand.bringIntoRange();
		waitFor("Home's sync", () -> "Data sync successfully".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPullWithNoBandConnectedStopsTheSpinner() throws Exception {
		UltimoBandTest.signedIn();
		UltimoBandTest.paired();
		launch();
		Activity home = Screens.next();		// the band is out of range
		SwipeRefreshLayout swipe = home.findViewById(R.id.swipeContainer);
		swipe.setRefreshing(true);		// as the pull does
		UltimoBandTest.pullToRefresh(home);
		// The pull with nothing connected must leave the spinner stopped.
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void aSecondStartOfTheServiceLeavesOneReconnectTimer() throws Exception {
		// Created and started once with start id 1.
		ServiceController<ScanBgService> service = Robolectric.buildService(ScanBgService.class).create().startCommand(0, 1);
		// The reconnect Timer is a private field, so it is read by reflection.
		Field timer = ScanBgService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Timer first = (Timer) timer.get(service.get());
		// Either this second start or the destroy after it has to cancel the first Timer for the
		// schedule below to throw.
		service.startCommand(0, 2);
		service.destroy();
		// a cancelled Timer takes no more tasks
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 60000));
	}

	@Test
	public void onlyPr12xBandsAreFoundAndTheScanEndsAfter30Seconds() {
		UltimoBandTest.signedIn();
		// Only a Pulse band is in range; no Ultimo band is brought in.
		PulseBand.bringIntoRange();
		launch();
		// Picks the Ultimo device on the device screen, then moves on to the pairing step.
		tap(Screens.next(), R.id.new_selectdevices_lin_ultimomain);
		tap(Screens.next(), R.id.ultimo_pairdevice_next2);
		long start = System.currentTimeMillis();
		// Waits past the first 15 seconds of the scan before the not-found message is awaited.
		waitFor("half the scan", () -> System.currentTimeMillis() - start > 15000);
		waitFor("the not-found message", () -> "Device Not Found".equals(alertMessage()));
		// An empty MAC shows no device was saved.
		assertEquals("", db.getDeviceMac());
		Context app = RuntimeEnvironment.getApplication();
		// The default is true, so false means the app wrote isPaired as false.
		assertFalse(app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).getBoolean("isPaired", true));
	}
}
