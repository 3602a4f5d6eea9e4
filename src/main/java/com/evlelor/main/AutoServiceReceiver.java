/*
 * After the device finishes booting, starts ScanBgService and rebuilds the water-reminder alarms
 * from the stored reminder and goal. onReceive reads the user, device address and goal, then
 * parses the reminder's HH:mm times. It deletes the reminder's old alarm rows and calls
 * addAlarmaToSystem, which inserts one row per glass and schedules an exact broadcast to
 * AlarmReceiver for each. Any exception during this is swallowed and stops the rebuild silently.
 */
package com.evlelor.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.ReminderModel;
import com.evlelor.model.UserGoalModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AutoServiceReceiver extends BroadcastReceiver {
	private String email = "";
	private DBHelper dbhelper;
	private Context mcontext;
	private EvlelorApplication appStorage;
	private String devicemac;
	private UserGoalModel goalmodel;
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	SimpleDateFormat DatetimeFormat = new SimpleDateFormat("dd MM yyyy HH:mm", Locale.US);
    private AlarmManager alarmMgr;
    private int glass;
    private PendingIntent alarmIntent;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(":::::::::::::::Inside Receiver for auto start ", "::::::::::::::::::::::::::::::::");
		mcontext = context;
		// Only BOOT_COMPLETED triggers any work.
		if (intent != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Log.e("Auto start service started ", "");

			Intent startServiceIntent = new Intent(context, ScanBgService.class);
			context.startService(startServiceIntent);

			appStorage = (EvlelorApplication) context.getApplicationContext();
			dbhelper = appStorage.getDbhelper();
			email = dbhelper.getuseremail();
			devicemac = dbhelper.getDeviceMac();
			goalmodel = dbhelper.getUserGoal();
			

			ReminderModel remindermodel = dbhelper.getreminders(email, "water");
			
			if (remindermodel != null) {
				Date st = null;
				Date et = null;
				try {

					st = timeFormat.parse(remindermodel.getStartTime());
					et = timeFormat.parse(remindermodel.getEndTime());
					Date mgapTime = timeFormat.parse(remindermodel.getEvery());
					// Interval in minutes from the every time: "01:30" gives 1*60+30 = 90.
					int gap = mgapTime.getHours() * 60 + mgapTime.getMinutes();

					// Old rows go first so the inserts below do not add to them.
					dbhelper.deleteAllAlarm(remindermodel.getId(), email,
							devicemac);
					addAlarmaToSystem(st.getHours(), st.getMinutes(), gap,
							remindermodel);
				} catch (Exception e) {
				}

			}
			
		}
	}

	/**
	 * Schedules getDrinkGlasses() alarms, starting at starthours:startmin and spaced gap minutes
	 * apart; goalmodel must already be loaded. Start 08:00, gap 90 and 3 glasses give 08:00, 09:30
	 * and 11:00. Zero glasses schedule none.
	 */
	private void addAlarmaToSystem(int starthours, int startmin, int gap, ReminderModel remindermodel) {
		alarmMgr = (AlarmManager) mcontext.getSystemService(Context.ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.HOUR_OF_DAY, starthours);
		calendar.set(Calendar.MINUTE, startmin);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		for (int i = 0; i < goalmodel.getDrinkGlasses(); i++) {

			String time = timeFormat.format(calendar.getTime());
			// The new row id becomes both the Id extra that AlarmReceiver reads and the request
			// code, so each alarm gets its own PendingIntent.
			int id = dbhelper.insertAlarmInDB(remindermodel.getId(), email,devicemac, time);

			Intent intent = new Intent(mcontext, AlarmReceiver.class);
			intent.putExtra("Id", id);

			alarmIntent = PendingIntent.getBroadcast(mcontext, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar currentCal = Calendar.getInstance();

			// A time already past today is set for the same clock time tomorrow; a later time
			// fires today.
			if (calendar.getTimeInMillis() < currentCal.getTimeInMillis()) {
				currentCal.set(Calendar.HOUR_OF_DAY,
						calendar.get(Calendar.HOUR_OF_DAY));
				currentCal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
				currentCal.set(Calendar.SECOND, 0);
				currentCal.set(Calendar.MILLISECOND, 0);

				currentCal.add(Calendar.HOUR, 24);
				currentCal.add(Calendar.MINUTE, 0);
				currentCal.add(Calendar.SECOND, 0);
				currentCal.add(Calendar.MILLISECOND, 0);

				String datetime = DatetimeFormat.format(currentCal.getTime());
				Log.e("datetime", datetime);

				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, currentCal.getTimeInMillis(),
						alarmIntent);
			} else {
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
						alarmIntent);
			}

			
			// Advancing the calendar can carry it past midnight, so later alarms fall on the next
			// day while the stored HH:mm string keeps only the time.
			calendar.add(Calendar.MINUTE, gap);
			calendar.add(Calendar.SECOND, 0);
			calendar.add(Calendar.MILLISECOND, 0);
		}

	}

}
