/*
 * Drives the reminder screens as a user reaches them from Home through Settings, for both the
 * Ultimo and the Pulse band, and checks that three places agree after each change: what the band
 * holds, the reminder rows in DBHelper, and the alarms set with AlarmManager as Robolectric's
 * shadow records them. pickTime and addNamedReminder work the dialogs the screens open. alarmTimes
 * and bandTimes turn the alarms and the band's list into "HH:mm" lists that can be compared with
 * SLOTS_8_TO_20. Ultimo tests reset the phone with phoneReady first. Pulse tests keep their cloud
 * in a field so tearDown can stop it.
 */
package com.evlelor.main;

import static com.evlelor.main.Screens.tap;
import static com.evlelor.main.Screens.waitFor;
import static com.evlelor.main.UltimoBandTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.evlelor.dbhelper.DBHelper;
import com.evlelor.stubs.UltimoBand;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.stubs.ClingCloudServer;
import com.tortavia.clingsdk.stubs.PulseBand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Interval reminders and named reminders, opened from Settings as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/**
	 * A 08:00 to 20:00 window every 90 minutes: 720 minutes / 90 = 8 slots, from 08:00 to 18:30.
	 * 20:00 itself never rings. Eight is also the drink goal signedIn stores.
	 */
	static final List<String> SLOTS_8_TO_20 = Arrays.asList("08:00", "09:30", "11:00", "12:30", "14:00", "15:30", "17:00", "18:30");
	/**
	 * The same database the app writes, so rows can be checked directly.
	 */
	private final DBHelper db = ((EvlelorApplication) RuntimeEnvironment.getApplication()).getDbhelper();
	/**
	 * Set only by the Pulse tests and left null by the Ultimo ones.
	 */
	private ClingCloudServer cloud;

	@After
	public void tearDown() {
		// Skips the stop for tests that never started a Pulse world.
		if (cloud != null) {
			PulsePairingTest.stopPulseWorld(cloud);
		}
	}

	@Test
	public void intervalRemindersOnTheUltimoBand() {
		UltimoBandTest.phoneReady();
		Activity screen = reminders(UltimoBandTest.pairedUserOpensHome());
		// "Every" is picked as 1:00, so the band later gets 60, the interval in minutes, after the
		// start and stop times.
		pickTime(screen, R.id.ultimoreminder_lnr_every, 1, 0);
		pickTime(screen, R.id.ultimoreminder_lnr_start, 9, 0);
		pickTime(screen, R.id.ultimoreminder_lnr_end, 17, 0);
		tap(screen, R.id.ultimoreminder_txt_set);
		// The band write completes off the test thread. waitFor runs the looper until the band
		// reports it.
		waitFor("the move reminder on the band", () -> "09:00-17:00/60".equals(UltimoBand.getReminder("move")));
		assertEquals("01:00", db.getreminders(db.getuseremail(), "move").getEvery());

		// Switches the screen to the water reminder. The same start, end and SET views now act on
		// water.
		tap(screen, R.id.ultimoreminder_img_wateralert);
		pickTime(screen, R.id.ultimoreminder_lnr_start, 8, 0);
		pickTime(screen, R.id.ultimoreminder_lnr_end, 20, 0);
		// "Every" is not picked here but shown as 01:30 for the 08:00 to 20:00 window: 720 minutes
		// over eight slots.
		assertEquals("01:30", text(screen, R.id.ultimoreminder_txt_everyvalue));
		tap(screen, R.id.ultimoreminder_txt_set);
		waitFor("the water reminder on the band", () -> "08:00-20:00/90".equals(UltimoBand.getReminder("water")));
		assertEquals(SLOTS_8_TO_20, alarmTimes());

		// A second SET on a reminder that is on turns it off. The band gets an interval of 0, the
		// row and the alarms go, and the button reads SET again.
		tap(screen, R.id.ultimoreminder_txt_set);
		waitFor("the water reminder off the band", () -> "08:00-20:00/0".equals(UltimoBand.getReminder("water")));
		assertNull(db.getreminders(db.getuseremail(), "water"));
		assertEquals(Collections.emptyList(), alarmTimes());
		assertEquals("SET", text(screen, R.id.ultimoreminder_txt_set));
		// Turning water off leaves the move reminder on the band untouched.
		assertEquals("09:00-17:00/60", UltimoBand.getReminder("move"));
	}

	@Test
	public void aWaterWindowThatDoesNotFitIsRefused() {
		UltimoBandTest.phoneReady();
		Activity screen = reminders(UltimoBandTest.pairedUserOpensHome());
		tap(screen, R.id.ultimoreminder_img_wateralert);
		pickTime(screen, R.id.ultimoreminder_lnr_start, 8, 0);
		// A five-minute window cannot hold the water slots, so it is refused at once with a toast.
		pickTime(screen, R.id.ultimoreminder_lnr_end, 8, 5);
		assertEquals("This time interval can not be fit as per your water goal. So please choose different stop time.",
				ShadowToast.getTextOfLatestToast());
		// A start of 20:00 after the 08:05 stop is refused as well.
		pickTime(screen, R.id.ultimoreminder_lnr_start, 20, 0);
		assertEquals("Provide valid time", ShadowToast.getTextOfLatestToast());
		tap(screen, R.id.ultimoreminder_txt_set);
		assertEquals("Every time should not be 0 and Every time shoud be between Start and Stop time",
				ShadowToast.getTextOfLatestToast());
		// Nothing was stored anywhere: no row, no alarm, nothing on the band.
		assertNull(db.getreminders(db.getuseremail(), "water"));
		assertEquals(Collections.emptyList(), alarmTimes());
		assertNull(UltimoBand.getReminder("water"));
	}

	@Test
	public void waterReminderOnThePulseBand() throws Exception {
		cloud = PulsePairingTest.startPulseWorld();
		Activity list = reminders(PulsePairingTest.pair());
		// Right after pairing, the Pulse list shows the default 08:00 to 20:00 water window.
		assertEquals("08:00 To 20:00", text(list, R.id.pulsereminder_txt_time));
		tap(list, R.id.pulsereminder_rel_waterreminder);
		Activity screen = Screens.next();
		assertEquals("01:30", text(screen, R.id.ultimoreminder_txt_everyvalue));

		// Pairing leaves the water reminder on (the named-reminder test finds its eight slots on
		// the band), so this first SET turns it off everywhere.
		tap(screen, R.id.ultimoreminder_txt_set);
		assertEquals(Collections.emptyList(), PulseBand.getReminders());
		assertNull(db.getreminders(db.getuseremail(), "water"));
		assertEquals(Collections.emptyList(), alarmTimes());

		pickTime(screen, R.id.ultimoreminder_lnr_start, 9, 0);
		pickTime(screen, R.id.ultimoreminder_lnr_end, 21, 0);
		tap(screen, R.id.ultimoreminder_txt_set);
		// 09:00 to 21:00 every 90 minutes gives eight slots, the last at 19:30.
		List<String> slots = Arrays.asList("09:00", "10:30", "12:00", "13:30", "15:00", "16:30", "18:00", "19:30");
		assertEquals(slots, bandTimes("water"));
		assertEquals(slots, alarmTimes());
		assertEquals("09:00", db.getreminders(db.getuseremail(), "water").getStartTime());
	}

	@Test
	public void namedRemindersOnThePulseBand() throws Exception {
		cloud = PulsePairingTest.startPulseWorld();
		Activity screen = reminders(PulsePairingTest.pair());
		addNamedReminder(screen, "Vitamins", 7, 15);

		ListView list = screen.findViewById(R.id.pulsereminder_lst_reminder);
		// Without measure and layout the ListView creates no child rows, and getChildAt(0) below
		// would be null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Screens.texts joins each visible text with a newline, so the row yields name, time and a
		// trailing newline.
		assertTrue(Screens.texts(list).contains("Vitamins\n07:15\n"));
		assertEquals("Vitamins", db.getreminderForPulse(db.getuseremail()).get(0).getReminderName());
		assertEquals(Arrays.asList("07:15"), bandTimes("Vitamins"));
		assertEquals("07:15", alarmTimes().get(0));
		// The 8 water slots pairing set, plus the one named reminder at 07:15, which sorts first.
		assertEquals(9, alarmTimes().size());

		list.getChildAt(0).findViewById(R.id.reminder_img_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to remove reminder ?", Screens.alertMessage());
		// The delete only goes through on the confirm dialog's positive button. idle then runs the
		// posted work.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals(Collections.emptyList(), bandTimes("Vitamins"));
		// Removing the named reminder leaves the water slots on the band and in the alarms.
		assertEquals(SLOTS_8_TO_20, bandTimes("water"));
		assertTrue(db.getreminderForPulse(db.getuseremail()).isEmpty());
		assertEquals(SLOTS_8_TO_20, alarmTimes());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aNameWithACommaLeavesTheOtherRemindersOnTheBand() throws Exception {
		cloud = PulsePairingTest.startPulseWorld();
		addNamedReminder(reminders(PulsePairingTest.pair()), "Tea, green", 10, 0);
		// The only check is that the water slots are still on the band after adding a name that
		// holds a comma.
		assertEquals(SLOTS_8_TO_20, bandTimes("water"));
	}

	/** The add button of the Pulse reminders, a name and a time, then Done. */
	private static void addNamedReminder(Activity screen, String name, int hour, int minute) {
		// Tapping add opens a dialog. getLatestDialog is taken to be that dialog.
		tap(screen, R.id.pulsereminder_img_addreminder);
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.dialog_reminderpulse_edtreminder)).setText(name);
		TimePicker picker = add.findViewById(R.id.dialog_reminderpulse_timepicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		// Done saves the reminder. idle runs what it posts before the test checks the results.
		add.findViewById(R.id.dialog_reminderpulse_txt_done).performClick();
		Screens.idle();
	}

	/** Home's gear, then Settings' reminder row. */
	static Activity reminders(Activity home) {
		// Screens.next opens each screen the tap started. The last one is the Ultimo or the Pulse
		// reminder screen, chosen by the device type the settings screen reads.
		tap(home, R.id.homeactivity_img_settings);
		tap(Screens.next(), R.id.settings_rel_reminder);
		return Screens.next();
	}

	static void pickTime(Activity screen, int row, int hour, int minute) {
		tap(screen, row);
		// The cast fails if the row opened anything but a TimePickerDialog.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// updateTime alone delivers nothing. The positive button passes the time to the screen's
		// listener.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	/** The times of day of the alarms set, sorted; each rings at the next such time, within a day. */
	static List<String> alarmTimes() {
		// 24-hour "HH:mm" with Locale.US, so 14:00 prints as "14:00" on any default locale.
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
		List<String> times = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
				RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			// Each alarm must be due between one minute ago and 24 hours ahead, so it is set for
			// the next time that time of day comes round.
			assertTrue(alarm.triggerAtTime > now - 60000 && alarm.triggerAtTime <= now + 24 * 3600000L);
			times.add(hhmm.format(alarm.triggerAtTime));
		}
		// Sorting makes the result independent of the order in which alarms were set. Named
		// reminders therefore show up in time order among the water slots.
		Collections.sort(times);
		return times;
	}

	/** The times of the reminders of that name the Pulse band holds. */
	static List<String> bandTimes(String name) {
		// Unlike alarmTimes, the list keeps the band's own order and is not sorted.
		List<String> times = new ArrayList<>();
		for (PERIPHERAL_USER_REMINDER_CONTEXT r : PulseBand.getReminders()) {
			if (r.name.equals(name)) {
				// Hour 7 and minute 15 give "07:15", matching the alarmTimes format.
				times.add(String.format(Locale.US, "%02d:%02d", r.hour, r.minute));
			}
		}
		return times;
	}
}
