/*
 * Checks that Home's sync brings the band's recorded minutes onto the screen, both on opening and
 * on a pull. It also checks that a two-part SMS reaches the SDK's data manager joined, and that
 * ScanBgService reconnects and stores the minutes in the database. setUp fixes today's date and
 * the current minute number before starting PulsePairingTest's world. minute() places each record
 * relative to that minute, so the data lands on the date held in today.
 */
package com.evlelor.main;

import static com.evlelor.main.PulsePairingTest.EMAIL;
import static com.evlelor.main.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.PerDayGoalModel;
import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.stubs.ClingCloudServer;
import com.tortavia.clingsdk.stubs.PulseBand;
import com.tortavia.clingsdk.systembroadcast.SystemBroadcastService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

/** Home syncs the Pulse band, on open and on a pull, and ScanBgService's Pulse part. */
@RunWith(RobolectricTestRunner.class)
public class PulseSyncTest {
	private String today;
	private long thisMinute;
	private ClingCloudServer cloud;

	@Before
	public void setUp() throws Exception {
		// the band's minutes below, up to 5 minutes back, are today's (the SDK drops future ones)
		Calendar now = Calendar.getInstance();
		// Before 00:06 the test sleeps until minute 6 of the day; for example, at 00:02 it sleeps
		// 4 minutes, so a record 5 minutes back is still today's.
		int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		if (minuteOfDay < 6) {
			Thread.sleep((6 - minuteOfDay) * 60000L);
		}
		today = Utils.dateViewFormatter.format(new Date());
		// thisMinute counts whole minutes since the epoch; minute() multiplies it back to seconds.
		thisMinute = System.currentTimeMillis() / 60000;
		cloud = PulsePairingTest.startPulseWorld();
	}

	@After
	public void tearDown() {
		PulsePairingTest.stopPulseWorld(cloud);
	}

	@Test
	public void homeShowsTheDaySyncedFromTheBand() {
		Activity home = PulsePairingTest.pair();
		TextView steps = home.findViewById(R.id.homeactivity_txt_totalStep_value);
		// the band recorded two minutes of deep sleep, then two walking minutes
		PulseBand.addMinutes(minute(5, 0, 0, 3, 1, 33.5, 52), minute(4, 0, 0, 3, 1, 33.6, 50),
				minute(3, 100, 80, 0, 5, 34.0, 96), minute(2, 100, 70, 0, 6, 34.2, 101));
		// The expected 200 is the two walking minutes' 100 plus 100 steps.
		waitFor("the day synced", () -> "200".equals(steps.getText().toString()));
		assertNull("the wait dialog closed", Screens.alertMessage());
		String shown = Screens.texts(home.getWindow().getDecorView());
		// The sums behind these values: calories 1+1+5+6 = 13, two sleep minutes shown as 0 hr 2
		// min, and the latest minute's 101 BPM and 34.2 degrees.
		assertTrue(shown, shown.contains("13 Cal\n") && shown.contains("0 hr 2 min\n")
				&& shown.contains("101 BPM\n") && shown.contains("34.2 \u2103\n"));
		// the notification setting and the stored band settings went to the band
		assertTrue(PulseBand.isSmartNotificationEnabled());
		assertEquals(5, PulseBand.getConfiguration().screenOnTimeGeneral);

		// The new minute brings the steps to 500 and the calories to 13+20 = 33.
		PulseBand.addMinutes(minute(1, 300, 250, 0, 20, 34.5, 110));
		pullToRefresh(home);
		waitFor("the pull synced", () -> "500".equals(steps.getText().toString()));
		shown = Screens.texts(home.getWindow().getDecorView());
		assertTrue(shown, shown.contains("33 Cal\n") && shown.contains("110 BPM\n") && shown.contains("34.5 \u2103\n"));
		Screens.tap(home, R.id.homeactivity_lin_totalStep);
		// The step tile switches to distance: 80+70+250 = 400, shown as 0.4 KM under the km unit
		// seeded in startPulseWorld.
		assertEquals("0.4 KM", steps.getText().toString());
	}

	@Test
	public void anSmsInTwoPartsIsKeptWhole() {
		PulsePairingTest.pair();
		// The service is only created, using the intent from UltimoBandTest.startedService, so
		// that it is listening before the broadcast.
		ServiceController<SystemBroadcastService> phone = Robolectric.buildService(SystemBroadcastService.class,
				UltimoBandTest.startedService(SystemBroadcastService.class)).create();
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The message is split across two PDUs; the assertion expects the texts joined in order.
		sms.putExtra("pdus", new Object[] { pdu("Running late, "), pdu("see you at 8") });
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		Screens.idle();
		// The service is destroyed before the assertion; the joined text is read from
		// ClingDataManager's singleton.
		phone.destroy();
		assertEquals("Running late, see you at 8", ClingDataManager.getInstance().getCallSmsModel().mstrText);
	}

	/** An SMS-DELIVER PDU from 5510 with the text in UCS-2. */
	private static byte[] pdu(String text) {
		// The text is encoded as big-endian UTF-16 and written after the fixed 16-byte header.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x55, 0x01, 0x00, 0x08,
				0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, (byte) body.length }, 0, 16);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	@Test
	public void theBackgroundServiceReconnectsAndStoresTheMinutes() {
		// pairBand is used instead of pair, so the test waits only for isPaired and not for Home.
		PulsePairingTest.pairBand();
		waitFor("paired", () -> PulsePairingTest.prefs().getBoolean("isPaired", false));
		// the band goes away, records, comes back; the service runs (as after a boot) and its timer ticks
		PulseBand.leaveRange();
		PulseBand.addMinutes(minute(1, 150, 110, 0, 9, 34.1, 88));
		PulseBand.bringIntoRange();
		// The service is created and started as the system would start it.
		ServiceController<ScanBgService> service = Robolectric.buildService(ScanBgService.class).create().startCommand(0, 1);
		try {
			((TimerTask) ReflectionHelpers.getField(service.get(), "scheduleTask")).run();
			DBHelper db = ((EvlelorApplication) RuntimeEnvironment.getApplication()).getDbhelper();
			waitFor("the minutes stored", () -> {
				PerDayGoalModel day = db.getUserPerDayGoalByDate(today, EMAIL);
				// The day's row exists once the one stored minute's 150 steps are in it.
				return day != null && day.getTotalSteps() == 150;
			});
			assertEquals(88, db.getHeartRateAndSkinTempByDate(today).getHeartRate());
			assertTrue(PulseBand.isSmartNotificationEnabled());
		} finally {
			// The service is destroyed even when a wait fails.
			service.destroy();
		}
	}

	/** The user pulls Home down: what the pull ends in (Robolectric draws no animation frames). */
	static void pullToRefresh(Activity home) {
		SwipeRefreshLayout swipe = home.findViewById(R.id.swipeContainer);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
	}

	/** The band's record of the minute that began the given number of minutes before the test. */
	private MinuteData minute(int minutesAgo, int steps, int distance, int sleepState, int calories,
			double skinTemperature, int heartRate) {
		// The start time is in seconds: 5 minutes ago gives (thisMinute - 5) * 60. A sleep state
		// of 3 also sets the fifth argument to 60, and any other state sets it to 0.
		return new MinuteData((thisMinute - minutesAgo) * 60, steps, 0, distance, sleepState == 3 ? 60 : 0,
				sleepState, calories, skinTemperature, heartRate, 1, 1, 0, 0);
	}
}
