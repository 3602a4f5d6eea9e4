/*
 * Checks the app's alarm handling in Robolectric by firing alarms and broadcasts directly, then
 * reading back the shadow notifications and scheduled alarms. One test pairs a Pulse band through
 * PulsePairingTest, and tearDown stops that setup; the others store a signed-in user through
 * UltimoBandTest. Times are compared as HH:mm strings or as epoch milliseconds from nextDayAt, so
 * a re-armed alarm must fall on the next day at the same minute.
 */
package com.evlelor.main;

import static com.evlelor.main.Screens.tap;
import static com.evlelor.main.UltimoBandTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.PulseReminderModel;
import com.evlelor.model.ReminderModel;
import com.tortavia.clingsdk.stubs.ClingCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** A due alarm and a glass of water; at boot, the alarms rebuilt; how a ringing alarm is told and re-armed. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private final EvlelorApplication app = (EvlelorApplication) RuntimeEnvironment.getApplication();
	private final DBHelper db = app.getDbhelper();
	/**
	 * JUnit creates a new instance for each test, so these fields always belong to that test's
	 * application.
	 */
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private ClingCloudServer cloud;

	@After
	public void tearDown() {
		// Only the pairing test starts the cloud; in the other tests it stays null.
		if (cloud != null) {
			PulsePairingTest.stopPulseWorld(cloud);
		}
	}

	@Test
	public void aDueWaterAlarmRemindsAndAGlassIsCounted() throws Exception {
		cloud = PulsePairingTest.startPulseWorld();
		PulsePairingTest.pair();
		// Pairing must have scheduled at least one alarm, and the first one scheduled is the one
		// fired.
		ShadowAlarmManager.ScheduledAlarm due = alarms.getScheduledAlarms().get(0);
		String time = hhmm(due.triggerAtTime);
		alarms.fireAlarm(due);
		Screens.idle();
		// Firing the alarm re-arms the same pending intent for tomorrow at the same HH:mm, and
		// triggerOf finds it by that operation.
		assertEquals(nextDayAt(time), triggerOf(due.operation));

		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Its time for your water", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent opens the glass question. Yes finishes it, and Home then
		// shows one glass.
		shown.get(0).contentIntent.send();
		Activity water = Screens.next();
		tap(water, R.id.btnYes);
		assertTrue(water.isFinishing());
		Screens.launch();
		assertEquals("1 Glass", text(Screens.next(), R.id.homeactivity_txt_waterintake_value));
	}

	@Test
	public void bootStartsTheServiceAndRebuildsTheWaterAlarms() {
		UltimoBandTest.signedIn();
		String email = db.getuseremail();
		db.insertReminder(reminder(email, "08:00", "20:00", "01:30"));
		int reminderId = db.getreminders(email, "water").getId();
		for (String slot : ReminderTest.SLOTS_8_TO_20) {
			db.insertAlarmInDB(reminderId, email, "", slot);
		}
		// After BOOT_COMPLETED the test expects the scan service to be started and one alarm per
		// stored slot to be scheduled, eight in all.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.idle();

		assertEquals(ScanBgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ReminderTest.SLOTS_8_TO_20, ReminderTest.alarmTimes());
		assertEquals(8, db.getAllAlarmIds().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Each alarm's Id extra points at its row, and the stored time of that row must match
			// the HH:mm of the trigger.
			int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("Id", 0);
			assertEquals(hhmm(alarm.triggerAtTime), db.getAlarmDataByID(id).getTime());
		}
	}

	@Test
	public void aRingingAlarmIsToldByItsReminderAndRearmedForTheNextDay() {
		UltimoBandTest.signedIn();
		app.getSharedPreferences(app.getString(R.string.app_name), 0).edit()
				.putString(app.getString(R.string.deviceType), app.getString(R.string.deviceTypePulse)).commit();
		String email = db.getuseremail();
		// stored as ReminderUltimoActivity and ReminderPulseActivity store them: the water reminder, then a named one
		db.insertReminder(reminder(email, "08:00", "20:00", "01:30"));
		// The water reminder's id links this alarm row to it; the named reminder's row id links
		// the second alarm.
		int waterAlarm = db.insertAlarmInDB(db.getreminders(email, "water").getId(), email, "", "08:00");
		PulseReminderModel named = new PulseReminderModel();
		named.setEmail(email);
		named.setReminderName("Vitamins");
		named.setReminderTime("07:15");
		int namedAlarm = db.insertAlarmInDB((int) db.insertPulseReminder(named, false), email, "", "07:15");

		// namedAlarm + 1 is one past the last alarm row inserted, and the expected results hold
		// only two notifications and two re-armed alarms.
		for (int id : new int[] { waterAlarm, namedAlarm, namedAlarm + 1 }) {
			app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("Id", id));
		}
		Screens.idle();

		List<String> shown = new ArrayList<>();
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			// Notifications that carry a content intent are marked, so the sorted list shows that
			// only the water one opens the glass question.
			shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.contentIntent != null ? " (opens the glass question)" : ""));
		}
		Collections.sort(shown);
		assertEquals("[Its time for your water (opens the glass question), Vitamins]", shown.toString());
		List<Long> rearmed = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			rearmed.add(alarm.triggerAtTime);
		}
		Collections.sort(rearmed);
		assertEquals(List.of(nextDayAt("07:15"), nextDayAt("08:00")), rearmed);
	}

	private static ReminderModel reminder(String email, String start, String end, String every) {
		ReminderModel water = new ReminderModel();
		water.setEmail(email);
		water.setReminderType("water");
		water.setStartTime(start);
		water.setEndTime(end);
		water.setEvery(every);
		water.setReminderSet(true);
		return water;
	}

	private long triggerOf(PendingIntent operation) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.operation.equals(operation)) {
				return alarm.triggerAtTime;
			}
		}
		// This throws when the operation is no longer scheduled, which fails the test with this
		// message.
		throw new AssertionError("not re-armed");
	}

	private static String hhmm(long time) {
		// Formats in the default time zone, the same one nextDayAt's Calendar uses, so the two
		// compare equal.
		return new SimpleDateFormat("HH:mm", Locale.US).format(time);
	}

	/** Tomorrow at that time of day. */
	private static long nextDayAt(String time) {
		Calendar day = Calendar.getInstance();
		// Expects exactly HH:mm: characters 0 and 1 are the hour and characters from 3 on are the
		// minute, so "07:15" gives 7 and 15.
		day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
		day.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// The day is added after the time is set, so the result is tomorrow even when that time
		// has not yet passed today.
		day.add(Calendar.DATE, 1);
		return day.getTimeInMillis();
	}
}
