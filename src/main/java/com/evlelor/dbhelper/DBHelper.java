package com.evlelor.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evlelor.main.R;
import com.evlelor.model.AlarmModel;
import com.evlelor.model.CharacteristicsModel;
import com.evlelor.model.GuardianModel;
import com.evlelor.model.NotificationModel;
import com.evlelor.model.OperationModel;
import com.evlelor.model.PerDayGoalModel;
import com.evlelor.model.PulseDeviceSettingsModel;
import com.evlelor.model.PulseReminderModel;
import com.evlelor.model.ReminderModel;
import com.evlelor.model.SleepDataModel;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;
import com.evlelor.model.UserScoreModel;
import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The app's database (R.string.DB_NAME): the one user with the login flag, goals, per-day totals,
 * sleep, Pulse minute data with the heart rate and skin temperature read from it, band settings,
 * the paired band, reminders, alarms, guardians and the Ultimo band's GATT definitions. Dates are
 * "yyyy-MM-dd" and times "HH:mm".
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String[] SCHEMA = {
			"CREATE TABLE user_profile (email TEXT PRIMARY KEY, firstName TEXT, lastName TEXT, password TEXT,"
					+ " gender TEXT, height TEXT, heightUnit TEXT, weight TEXT, weightUnit TEXT, dob TEXT, imagePath TEXT,"
					+ " distanceUnit TEXT, bmrUnit TEXT, isLogin INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE user_goal (email TEXT PRIMARY KEY, steps INTEGER, drinkGlasses INTEGER, sleepHours INTEGER,"
					+ " calories REAL)",
			"CREATE TABLE perday_goal (date TEXT NOT NULL, email TEXT NOT NULL, totalSteps INTEGER NOT NULL DEFAULT 0,"
					+ " exerciseTime INTEGER NOT NULL DEFAULT 0, goalStep INTEGER NOT NULL DEFAULT 0,"
					+ " distance REAL NOT NULL DEFAULT 0, totalCalories INTEGER NOT NULL DEFAULT 0,"
					+ " waterGlasses INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (date, email))",
			// Ultimo rows are 10-minute slots holding minutes; Pulse rows are single minutes holding
			// seconds.
			"CREATE TABLE sleep_data (date TEXT NOT NULL, time TEXT NOT NULL, email TEXT, moves INTEGER NOT NULL DEFAULT 0,"
					+ " deepSleepTime INTEGER NOT NULL DEFAULT 0, slightSleepTime INTEGER NOT NULL DEFAULT 0,"
					+ " sleepWithMoreMoveTime INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (date, time, email))",
			"CREATE TABLE minute_data (minuteTimeStamp INTEGER NOT NULL, email TEXT NOT NULL, date TEXT, time TEXT,"
					+ " steps INTEGER, distance INTEGER, calories INTEGER, sleepState INTEGER, heartRate INTEGER,"
					+ " skinTemperature REAL, PRIMARY KEY (minuteTimeStamp, email))",
			"CREATE TABLE heartrate_skintemp (date TEXT NOT NULL, time TEXT NOT NULL, email TEXT, heartRate INTEGER,"
					+ " skinTemp REAL, PRIMARY KEY (date, time, email))",
			"CREATE TABLE pulse_device_settings (id INTEGER PRIMARY KEY, flipWrist INTEGER, pressAndHold INTEGER,"
					+ " normalAutoOffTime INTEGER, heartRateAutoOffTime INTEGER, heartRateIntervalDay INTEGER,"
					+ " heartRateIntervalNight INTEGER, skinIntervalDay INTEGER, skinIntervalNight INTEGER,"
					+ " enableIdleAlert INTEGER, idleAlertWhenInactive INTEGER, startTime INTEGER, endTime INTEGER)",
			"CREATE TABLE notification_settings (call INTEGER, missedcall INTEGER, message INTEGER, email INTEGER,"
					+ " facebook INTEGER, twitter INTEGER, whatsapp INTEGER, line INTEGER, wechat INTEGER)",
			"CREATE TABLE device_info (deviceName TEXT, deviceMac TEXT)",
			"CREATE TABLE gatt_service (serviceId INTEGER PRIMARY KEY, deviceId INTEGER NOT NULL, serviceUUID TEXT NOT NULL)",
			"CREATE TABLE gatt_characteristic (charId INTEGER PRIMARY KEY, serviceId INTEGER NOT NULL,"
					+ " deviceId INTEGER NOT NULL, charUUID TEXT NOT NULL, isObservable INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE gatt_operation (commandName TEXT NOT NULL, sequence INTEGER NOT NULL, charId INTEGER NOT NULL,"
					+ " operation TEXT NOT NULL, operationName TEXT NOT NULL, PRIMARY KEY (commandName, sequence))",
			// Both reminder tables take ids from one sequence (nextReminderId).
			"CREATE TABLE reminder (id INTEGER PRIMARY KEY, email TEXT, reminderType TEXT, every TEXT, startTime TEXT,"
					+ " endTime TEXT, isReminderSet INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE pulse_reminder (id INTEGER PRIMARY KEY, email TEXT, reminderName TEXT, reminderTime TEXT)",
			// AUTOINCREMENT never reuses an id, so a request code stays with one alarm.
			"CREATE TABLE alarm (id INTEGER PRIMARY KEY AUTOINCREMENT, reminderId INTEGER, email TEXT, deviceMac TEXT,"
					+ " time TEXT)",
			"CREATE TABLE guardian (id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT, name TEXT, phone TEXT)" };

	/**
	 * The Ultimo band (deviceId 1) has one service. 0000f800 is the SOS button.
	 */
	private static final int ULTIMO_DEVICE_ID = 1;
	private static final String ULTIMO_SERVICE = "0000f000-0000-1000-8000-00805f9b34fb";
	private static final String CHAR_SOS = "0000f800-0000-1000-8000-00805f9b34fb";
	private static final String CHAR_CLOCK_USER = "0000f801-0000-1000-8000-00805f9b34fb";
	private static final String CHAR_TODAY = "0000f802-0000-1000-8000-00805f9b34fb";
	private static final String CHAR_HISTORY = "0000f803-0000-1000-8000-00805f9b34fb";
	private static final String CHAR_SETTINGS = "0000f804-0000-1000-8000-00805f9b34fb";

	/**
	 * { characteristic, isObservable }. History replies arrive as notifications on the
	 * characteristic the request is written to.
	 */
	private static final Object[][] ULTIMO_CHARACTERISTICS = {
			{ CHAR_SOS, 1 },
			{ CHAR_CLOCK_USER, 0 },
			{ CHAR_TODAY, 0 },
			{ CHAR_HISTORY, 1 },
			{ CHAR_SETTINGS, 0 } };

	/**
	 * { command, characteristic, operation }. Each command is one operation named as the command,
	 * which is the name makeRequest builds the bytes for.
	 */
	private static final String[][] ULTIMO_OPERATIONS = {
			{ "ClockAndUserSettings", CHAR_CLOCK_USER, "Write" },
			{ "ReadStepsAndExerciseTime", CHAR_TODAY, "ReadWrite" },
			{ "StepHistory", CHAR_HISTORY, "Write" },
			{ "SleepHistory", CHAR_HISTORY, "Write" },
			{ "EnableAllNotifications", CHAR_SETTINGS, "Write" },
			{ "MenuSettings", CHAR_SETTINGS, "Write" },
			{ "NotificationEnableSettings", CHAR_SETTINGS, "Write" },
			{ "NotificationAlertSettings", CHAR_SETTINGS, "Write" },
			{ "ReminderSettings", CHAR_SETTINGS, "Write" },
			{ "SetToShippingMode", CHAR_SETTINGS, "Write" } };

	public DBHelper(Context context) {
		super(context, context.getString(R.string.DB_NAME), null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
		insertDefaultSettings(db);
		db.execSQL("INSERT INTO gatt_service (serviceId, deviceId, serviceUUID) VALUES (?, ?, ?)",
				new Object[] { 1, ULTIMO_DEVICE_ID, ULTIMO_SERVICE });
		for (int i = 0; i < ULTIMO_CHARACTERISTICS.length; i++) {
			db.execSQL("INSERT INTO gatt_characteristic (charId, serviceId, deviceId, charUUID, isObservable)"
					+ " VALUES (?, ?, ?, ?, ?)", new Object[] { i + 1, 1, ULTIMO_DEVICE_ID,
					ULTIMO_CHARACTERISTICS[i][0], ULTIMO_CHARACTERISTICS[i][1] });
		}
		for (String[] op : ULTIMO_OPERATIONS) {
			db.execSQL("INSERT INTO gatt_operation (commandName, sequence, charId, operation, operationName)"
					+ " SELECT ?, 0, charId, ?, ? FROM gatt_characteristic WHERE charUUID = ?",
					new Object[] { op[0], op[2], op[0], op[1] });
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The settings screens read one row each, so these are always present: Pulse band settings
	 * within DeviceSettingsActivity's picker ranges, and every notification forwarded.
	 */
	private void insertDefaultSettings(SQLiteDatabase db) {
		db.execSQL("INSERT INTO pulse_device_settings (id, flipWrist, pressAndHold, normalAutoOffTime,"
				+ " heartRateAutoOffTime, heartRateIntervalDay, heartRateIntervalNight, skinIntervalDay,"
				+ " skinIntervalNight, enableIdleAlert, idleAlertWhenInactive, startTime, endTime)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 1, 1, 1, 5, 30, 10, 30, 10, 30, 0, 60, 9, 18 });
		db.execSQL("INSERT INTO notification_settings (call, missedcall, message, email, facebook, twitter,"
				+ " whatsapp, line, wechat) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 });
	}

	/**
	 * Creates the database on first use; onCreate runs the schema.
	 */
	public void createDataBase() {
		getWritableDatabase();
	}

	public void openDataBase() {
		getWritableDatabase();
	}

	private static String[] args(Object... values) {
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = String.valueOf(values[i]);
		}
		return strings;
	}

	private boolean exists(String sql, String... selectionArgs) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, selectionArgs);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	private int queryInt(String sql, String... selectionArgs) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, selectionArgs);
		int value = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return value;
	}

	// ---------------------------------------------------------------- user and goal

	public boolean checkisUserExist() {
		return exists("SELECT 1 FROM user_profile");
	}

	public boolean isUserLogin() {
		return queryInt("SELECT isLogin FROM user_profile") == 1;
	}

	/**
	 * Never null: with no stored user the profile is empty.
	 */
	public UserProfileModel getUserProfile() {
		UserProfileModel model = new UserProfileModel();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT email, firstName, lastName, password, gender,"
				+ " height, heightUnit, weight, weightUnit, dob, imagePath, distanceUnit, bmrUnit FROM user_profile", null);
		if (cursor.moveToFirst()) {
			model.setEmail(cursor.getString(0));
			model.setFirstName(cursor.getString(1));
			model.setLastName(cursor.getString(2));
			model.setPassword(cursor.getString(3));
			model.setGender(cursor.getString(4));
			model.setHeight(cursor.getString(5));
			model.setHeightUnit(cursor.getString(6));
			model.setWeight(cursor.getString(7));
			model.setWeightUnit(cursor.getString(8));
			model.setDOB(cursor.getString(9));
			model.setImagePath(cursor.getString(10));
			model.setDistanceUnit(cursor.getString(11));
			model.setBMRUnit(cursor.getString(12));
		}
		cursor.close();
		return model;
	}

	/**
	 * The stored user's e-mail, or "" when there is none.
	 */
	public String getuseremail() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT email FROM user_profile", null);
		String email = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return email;
	}

	/**
	 * Replaces the stored profile (there is one user) and keeps its login flag.
	 */
	public void insertUserProfile(UserProfileModel model) {
		SQLiteDatabase db = getWritableDatabase();
		int isLogin = isUserLogin() ? 1 : 0;
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM user_profile");
			db.execSQL("INSERT INTO user_profile (email, firstName, lastName, password, gender, height, heightUnit,"
					+ " weight, weightUnit, dob, imagePath, distanceUnit, bmrUnit, isLogin)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { model.getEmail(), model.getFirstName(), model.getLastName(), model.getPassword(),
							model.getGender(), model.getHeight(), model.getHeightUnit(), model.getWeight(),
							model.getWeightUnit(), model.getDOB(), model.getImagePath(), model.getDistanceUnit(),
							model.getBMRUnit(), isLogin });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateIsloginFlag(String firstName, String password, int isLogin) {
		getWritableDatabase().execSQL("UPDATE user_profile SET isLogin = ? WHERE firstName = ? AND password = ?",
				new Object[] { isLogin, firstName, password });
	}

	public boolean checkIsUserLoginWithSameCredential(String firstName, String password) {
		return exists("SELECT 1 FROM user_profile WHERE firstName = ? AND password = ?", firstName, password);
	}

	/**
	 * The stored user's goal, or null when none is set.
	 */
	public UserGoalModel getUserGoal() {
		UserGoalModel model = null;
		Cursor cursor = getReadableDatabase().rawQuery("SELECT email, steps, drinkGlasses, sleepHours, calories"
				+ " FROM user_goal WHERE email IN (SELECT email FROM user_profile)", null);
		if (cursor.moveToFirst()) {
			model = new UserGoalModel();
			model.setUserEmail(cursor.getString(0));
			model.setSteps(cursor.getInt(1));
			model.setDrinkGlasses(cursor.getInt(2));
			model.setSleepHours(cursor.getInt(3));
			model.setCalories(cursor.getDouble(4));
		}
		cursor.close();
		return model;
	}

	/**
	 * Replaces the goal of that e-mail.
	 */
	public void insertGoalProfile(UserGoalModel model, String email) {
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO user_goal (email, steps, drinkGlasses, sleepHours, calories)"
				+ " VALUES (?, ?, ?, ?, ?)", new Object[] { email, model.getSteps(), model.getDrinkGlasses(),
				model.getSleepHours(), model.getCalories() });
	}

	// ---------------------------------------------------------------- per-day totals

	private void ensurePerDayRow(SQLiteDatabase db, String date, String email) {
		db.execSQL("INSERT OR IGNORE INTO perday_goal (date, email) VALUES (?, ?)", new Object[] { date, email });
	}

	/**
	 * Stores a day's totals from the Ultimo band; the day's water glasses stay.
	 */
	public void insertPerDayGoal(PerDayGoalModel model, String email) {
		SQLiteDatabase db = getWritableDatabase();
		ensurePerDayRow(db, model.getDate(), email);
		db.execSQL("UPDATE perday_goal SET totalSteps = ?, exerciseTime = ?, goalStep = ?, distance = ?,"
				+ " totalCalories = ? WHERE date = ? AND email = ?", new Object[] { model.getTotalSteps(),
				model.getExerciseTime(), model.getGoalStep(), model.getDistance(), model.getTotalCalories(),
				model.getDate(), email });
	}

	/**
	 * The latest date with stored totals, or "" when there is none.
	 */
	public String getlatestStoredDate(String email) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(date) FROM perday_goal WHERE email = ?",
				args(email));
		String date = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
		cursor.close();
		return date;
	}

	/**
	 * The day's totals, or null when nothing is stored for it.
	 */
	public PerDayGoalModel getUserPerDayGoalByDate(String date, String email) {
		PerDayGoalModel model = null;
		Cursor cursor = getReadableDatabase().rawQuery("SELECT totalSteps, exerciseTime, goalStep, distance,"
				+ " totalCalories FROM perday_goal WHERE date = ? AND email = ?", args(date, email));
		if (cursor.moveToFirst()) {
			model = new PerDayGoalModel();
			model.setDate(date);
			model.setTotalSteps(cursor.getInt(0));
			model.setExerciseTime(cursor.getInt(1));
			model.setGoalStep(cursor.getInt(2));
			model.setDistance(cursor.getDouble(3));
			model.setTotalCalories(cursor.getInt(4));
		}
		cursor.close();
		return model;
	}

	public int getUserPerDayStepGoalByDate(String date, String email) {
		return queryInt("SELECT totalSteps FROM perday_goal WHERE date = ? AND email = ?", date, email);
	}

	public int getUserPerDayWaterGoalByDate(String date, String email) {
		return queryInt("SELECT waterGlasses FROM perday_goal WHERE date = ? AND email = ?", date, email);
	}

	public boolean isdataPerDayDataExist(String date, String email) {
		return exists("SELECT 1 FROM perday_goal WHERE date = ? AND email = ?", date, email);
	}

	public void insertPerDayWaterGoal(int glass, String email, String date) {
		SQLiteDatabase db = getWritableDatabase();
		ensurePerDayRow(db, date, email);
		db.execSQL("UPDATE perday_goal SET waterGlasses = ? WHERE date = ? AND email = ?",
				new Object[] { glass, date, email });
	}

	// ---------------------------------------------------------------- sleep

	/**
	 * One 10-minute slot from the Ultimo band; a slot synced again replaces the old one.
	 */
	public void insertUsersleepScore(SleepDataModel model, String email) {
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO sleep_data (date, time, email, moves, deepSleepTime,"
				+ " slightSleepTime, sleepWithMoreMoveTime) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { model.getDate(), model.getTime(), email, model.getMoves(), model.getDeepsleeptime(),
						model.getSlightsleeptime(), model.getSleepwithmoremovetime() });
	}

	/**
	 * The day's sleep rows in time order; empty when there are none.
	 */
	public ArrayList<SleepDataModel> getPerdaysleep(String date) {
		ArrayList<SleepDataModel> list = new ArrayList<SleepDataModel>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT time, email, moves, deepSleepTime, slightSleepTime,"
				+ " sleepWithMoreMoveTime FROM sleep_data WHERE date = ? ORDER BY time", args(date));
		while (cursor.moveToNext()) {
			SleepDataModel model = new SleepDataModel();
			model.setDate(date);
			model.setTime(cursor.getString(0));
			model.setUserEmail(cursor.getString(1));
			model.setMoves(cursor.getInt(2));
			model.setDeepsleeptime(cursor.getInt(3));
			model.setSlightsleeptime(cursor.getInt(4));
			model.setSleepwithmoremovetime(cursor.getInt(5));
			list.add(model);
		}
		cursor.close();
		return list;
	}

	/**
	 * The same rows, which rollUpMinuteDataByDate writes per minute in seconds for the Pulse band.
	 */
	public ArrayList<SleepDataModel> getPerdaysleepForPulse(String date) {
		return getPerdaysleep(date);
	}

	/**
	 * The day's deep, light and restless sleep summed, with their total; never null (all zero
	 * for a day without sleep).
	 */
	public SleepDataModel getTotalSleepMinutes(String date) {
		SleepDataModel model = new SleepDataModel();
		model.setDate(date);
		Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(deepSleepTime), SUM(slightSleepTime),"
				+ " SUM(sleepWithMoreMoveTime) FROM sleep_data WHERE date = ?", args(date));
		if (cursor.moveToFirst()) {
			model.setDeepsleeptime(cursor.getInt(0));
			model.setSlightsleeptime(cursor.getInt(1));
			model.setSleepwithmoremovetime(cursor.getInt(2));
			model.setPerdateTotalmin(cursor.getInt(0) + cursor.getInt(1) + cursor.getInt(2));
		}
		cursor.close();
		return model;
	}

	/**
	 * As getTotalSleepMinutes; the Pulse sums are seconds.
	 */
	public SleepDataModel getTotalSleepMinutesForPulse(String date) {
		return getTotalSleepMinutes(date);
	}

	/**
	 * Minutes for the Ultimo band, seconds for the Pulse band (HomeActivity divides by 60).
	 */
	public int getPerdayTotalSleepMinutes(String date) {
		return queryInt("SELECT SUM(deepSleepTime + slightSleepTime + sleepWithMoreMoveTime) FROM sleep_data"
				+ " WHERE date = ?", date);
	}

	// ---------------------------------------------------------------- Pulse minute data

	/**
	 * Stores one Pulse minute under its date and time; a minute synced again replaces the old one.
	 */
	public void insertMinuteData(MinuteData model, String date, String time, String email) {
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO minute_data (minuteTimeStamp, email, date, time, steps,"
				+ " distance, calories, sleepState, heartRate, skinTemperature) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { model.getMinuteTimeStamp(), email, date, time, model.wSteps + model.rSteps,
						model.distance, model.calories, model.sleepState, model.heartRate, model.skinTemperature });
	}

	/**
	 * Rolls the day's Pulse minutes up into what the screens read: the day's steps, distance
	 * (metres) and calories in its totals (water glasses stay), one sleep row per sleeping minute
	 * and one heart rate and skin temperature row per minute that has a reading. As in
	 * ClingDatabase, sleep states 2, 3 and 4 count the whole minute (60 s) as sleep: 2 light,
	 * 3 sound (deep), 4 REM (the third, restless column).
	 */
	public void rollUpMinuteDataByDate(String date, String email) {
		SQLiteDatabase db = getWritableDatabase();
		Object[] day = new Object[] { date, email };
		db.beginTransaction();
		try {
			ensurePerDayRow(db, date, email);
			db.execSQL("UPDATE perday_goal SET"
					+ " totalSteps = (SELECT TOTAL(steps) FROM minute_data WHERE date = ?1 AND email = ?2),"
					+ " distance = (SELECT TOTAL(distance) FROM minute_data WHERE date = ?1 AND email = ?2),"
					+ " totalCalories = (SELECT TOTAL(calories) FROM minute_data WHERE date = ?1 AND email = ?2)"
					+ " WHERE date = ?1 AND email = ?2", day);
			db.execSQL("DELETE FROM sleep_data WHERE date = ? AND email = ?", day);
			db.execSQL("INSERT OR REPLACE INTO sleep_data (date, time, email, deepSleepTime, slightSleepTime,"
					+ " sleepWithMoreMoveTime) SELECT date, time, email, CASE sleepState WHEN 3 THEN 60 ELSE 0 END,"
					+ " CASE sleepState WHEN 2 THEN 60 ELSE 0 END, CASE sleepState WHEN 4 THEN 60 ELSE 0 END"
					+ " FROM minute_data WHERE date = ? AND email = ? AND sleepState IN (2, 3, 4)"
					+ " ORDER BY minuteTimeStamp", day);
			db.execSQL("DELETE FROM heartrate_skintemp WHERE date = ? AND email = ?", day);
			db.execSQL("INSERT OR REPLACE INTO heartrate_skintemp (date, time, email, heartRate, skinTemp)"
					+ " SELECT date, time, email, heartRate, ROUND(skinTemperature, 1) FROM minute_data"
					+ " WHERE date = ? AND email = ? AND (heartRate > 0 OR skinTemperature > 0)"
					+ " ORDER BY minuteTimeStamp", day);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The day's heart rate and skin temperature readings in time order; empty when there are none.
	 */
	public ArrayList<UserScoreModel> getUserScorebyDate(String date) {
		ArrayList<UserScoreModel> list = new ArrayList<UserScoreModel>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT time, heartRate, skinTemp FROM heartrate_skintemp"
				+ " WHERE date = ? ORDER BY time", args(date));
		while (cursor.moveToNext()) {
			list.add(scoreModel(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * The day's latest reading, or null when there is none.
	 */
	public UserScoreModel getHeartRateAndSkinTempByDate(String date) {
		UserScoreModel model = null;
		Cursor cursor = getReadableDatabase().rawQuery("SELECT time, heartRate, skinTemp FROM heartrate_skintemp"
				+ " WHERE date = ? ORDER BY time DESC LIMIT 1", args(date));
		if (cursor.moveToFirst()) {
			model = scoreModel(cursor);
		}
		cursor.close();
		return model;
	}

	private UserScoreModel scoreModel(Cursor cursor) {
		UserScoreModel model = new UserScoreModel();
		model.setTime(cursor.getString(0));
		model.setHeartRate(cursor.getInt(1));
		model.setSkinTemp(cursor.getDouble(2));
		return model;
	}

	// ---------------------------------------------------------------- band settings

	public PulseDeviceSettingsModel getPulseDeviceSettings() {
		PulseDeviceSettingsModel model = new PulseDeviceSettingsModel();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id, flipWrist, pressAndHold, normalAutoOffTime,"
				+ " heartRateAutoOffTime, heartRateIntervalDay, heartRateIntervalNight, skinIntervalDay,"
				+ " skinIntervalNight, enableIdleAlert, idleAlertWhenInactive, startTime, endTime"
				+ " FROM pulse_device_settings", null);
		if (cursor.moveToFirst()) {
			model.setId(cursor.getInt(0));
			model.setFlipWrist(cursor.getInt(1));
			model.setPressAndHold(cursor.getInt(2));
			model.setNormalAutoOffTime(cursor.getInt(3));
			model.setHeartRateAutoOffTime(cursor.getInt(4));
			model.setHeartRateIntervalDay(cursor.getInt(5));
			model.setHeartRateIntervalNight(cursor.getInt(6));
			model.setSkinIntervalDay(cursor.getInt(7));
			model.setSkinIntervalNight(cursor.getInt(8));
			model.setEnableIdleAlert(cursor.getInt(9));
			model.setIdleAlertWhenInactive(cursor.getInt(10));
			model.setStartTime(cursor.getInt(11));
			model.setEndTime(cursor.getInt(12));
		}
		cursor.close();
		return model;
	}

	public void updatePulseDeviceSettings(PulseDeviceSettingsModel model) {
		getWritableDatabase().execSQL("UPDATE pulse_device_settings SET flipWrist = ?, pressAndHold = ?,"
				+ " normalAutoOffTime = ?, heartRateAutoOffTime = ?, heartRateIntervalDay = ?,"
				+ " heartRateIntervalNight = ?, skinIntervalDay = ?, skinIntervalNight = ?, enableIdleAlert = ?,"
				+ " idleAlertWhenInactive = ?, startTime = ?, endTime = ? WHERE id = ?",
				new Object[] { model.getFlipWrist(), model.getPressAndHold(), model.getNormalAutoOffTime(),
						model.getHeartRateAutoOffTime(), model.getHeartRateIntervalDay(),
						model.getHeartRateIntervalNight(), model.getSkinIntervalDay(), model.getSkinIntervalNight(),
						model.getEnableIdleAlert(), model.getIdleAlertWhenInactive(), model.getStartTime(),
						model.getEndTime(), model.getId() });
	}

	public NotificationModel getnotificationSettings() {
		NotificationModel model = new NotificationModel();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT call, missedcall, message, email, facebook, twitter,"
				+ " whatsapp, line, wechat FROM notification_settings", null);
		if (cursor.moveToFirst()) {
			model.setCall(cursor.getInt(0));
			model.setMissedcall(cursor.getInt(1));
			model.setMessage(cursor.getInt(2));
			model.setEmail(cursor.getInt(3));
			model.setFacebook(cursor.getInt(4));
			model.setTwitter(cursor.getInt(5));
			model.setWhatsapp(cursor.getInt(6));
			model.setLine(cursor.getInt(7));
			model.setWechat(cursor.getInt(8));
		}
		cursor.close();
		return model;
	}

	public void updateNotificationSettings(NotificationModel model) {
		getWritableDatabase().execSQL("UPDATE notification_settings SET call = ?, missedcall = ?, message = ?,"
				+ " email = ?, facebook = ?, twitter = ?, whatsapp = ?, line = ?, wechat = ?",
				new Object[] { model.getCall(), model.getMissedcall(), model.getMessage(), model.getEmail(),
						model.getFacebook(), model.getTwitter(), model.getWhatsapp(), model.getLine(),
						model.getWechat() });
	}

	// ---------------------------------------------------------------- paired band

	public boolean isDeviceExist() {
		return exists("SELECT 1 FROM device_info");
	}

	public void insertDeviceInfo(String deviceName, String deviceMac) {
		getWritableDatabase().execSQL("INSERT INTO device_info (deviceName, deviceMac) VALUES (?, ?)",
				new Object[] { deviceName, deviceMac });
	}

	public void deleteDevice() {
		getWritableDatabase().execSQL("DELETE FROM device_info");
	}

	/**
	 * The paired band's MAC address, or "" when no band is stored.
	 */
	public String getDeviceMac() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT deviceMac FROM device_info", null);
		String mac = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
		cursor.close();
		return mac;
	}

	// ---------------------------------------------------------------- Ultimo GATT definitions

	/**
	 * The id of the service with that UUID on that device, or -1 when it is not defined.
	 */
	public int getServiceIdFromUUIDAndDeviceId(String serviceUUID, int deviceId) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT serviceId FROM gatt_service"
				+ " WHERE serviceUUID = LOWER(?) AND deviceId = ?", args(serviceUUID, deviceId));
		int serviceId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
		cursor.close();
		return serviceId;
	}

	/**
	 * The service's characteristics keyed by their lower-case UUID, as UUID.toString() gives it.
	 */
	public Hashtable<String, CharacteristicsModel> getCharacteristicsOfService(int serviceId, int deviceId) {
		Hashtable<String, CharacteristicsModel> characteristics = new Hashtable<String, CharacteristicsModel>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT charUUID, isObservable FROM gatt_characteristic"
				+ " WHERE serviceId = ? AND deviceId = ?", args(serviceId, deviceId));
		while (cursor.moveToNext()) {
			CharacteristicsModel model = new CharacteristicsModel();
			model.setObservable(cursor.getInt(1));
			characteristics.put(cursor.getString(0), model);
		}
		cursor.close();
		return characteristics;
	}

	/**
	 * The operations of a band command in order (for BDACommand); empty for an unknown command.
	 */
	public ArrayList<OperationModel> getOperationsOfCommand(String commandName) {
		ArrayList<OperationModel> list = new ArrayList<OperationModel>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT s.serviceUUID, c.charUUID, o.operation, o.operationName"
				+ " FROM gatt_operation o JOIN gatt_characteristic c ON c.charId = o.charId"
				+ " JOIN gatt_service s ON s.serviceId = c.serviceId WHERE o.commandName = ? ORDER BY o.sequence",
				args(commandName));
		while (cursor.moveToNext()) {
			OperationModel model = new OperationModel();
			model.setServiceUUID(cursor.getString(0));
			model.setCharUUID(cursor.getString(1));
			model.setOperation(cursor.getString(2));
			model.setOperationName(cursor.getString(3));
			list.add(model);
		}
		cursor.close();
		return list;
	}

	// ---------------------------------------------------------------- reminders

	/**
	 * Interval and named reminders share one id sequence, so AlarmReceiver can tell an alarm's
	 * reminder kind from its reminderId (isRemiderIdAvailable).
	 */
	private int nextReminderId(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT MAX(id) FROM (SELECT id FROM reminder UNION ALL"
				+ " SELECT id FROM pulse_reminder)", null);
		int id = cursor.moveToFirst() ? cursor.getInt(0) + 1 : 1;
		cursor.close();
		return id;
	}

	/**
	 * Stores the reminder of its e-mail and type, replacing one already there (which keeps its
	 * id, and so its alarms).
	 */
	public void insertReminder(ReminderModel model) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("every", model.getEvery());
		values.put("startTime", model.getStartTime());
		values.put("endTime", model.getEndTime());
		values.put("isReminderSet", model.isReminderSet() ? 1 : 0);
		db.beginTransaction();
		try {
			if (db.update("reminder", values, "email = ? AND reminderType = ?",
					args(model.getEmail(), model.getReminderType())) == 0) {
				values.put("id", nextReminderId(db));
				values.put("email", model.getEmail());
				values.put("reminderType", model.getReminderType());
				db.insert("reminder", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The reminder of that e-mail and type ("water", "move" or "pill"), or null.
	 */
	public ReminderModel getreminders(String email, String reminderType) {
		ReminderModel model = null;
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id, every, startTime, endTime, isReminderSet"
				+ " FROM reminder WHERE email = ? AND reminderType = ?", args(email, reminderType));
		if (cursor.moveToFirst()) {
			model = new ReminderModel();
			model.setId(cursor.getInt(0));
			model.setEmail(email);
			model.setReminderType(reminderType);
			model.setEvery(cursor.getString(1));
			model.setStartTime(cursor.getString(2));
			model.setEndTime(cursor.getString(3));
			model.setReminderSet(cursor.getInt(4) == 1);
		}
		cursor.close();
		return model;
	}

	public void deleteReminder(String email, String reminderType) {
		getWritableDatabase().execSQL("DELETE FROM reminder WHERE email = ? AND reminderType = ?",
				new Object[] { email, reminderType });
	}

	/**
	 * True when the id is an interval reminder's, false for a named (Pulse) reminder.
	 */
	public boolean isRemiderIdAvailable(int reminderId) {
		return exists("SELECT 1 FROM reminder WHERE id = ?", String.valueOf(reminderId));
	}

	public ArrayList<PulseReminderModel> getreminderForPulse(String email) {
		ArrayList<PulseReminderModel> list = new ArrayList<PulseReminderModel>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id, reminderName, reminderTime FROM pulse_reminder"
				+ " WHERE email = ? ORDER BY id", args(email));
		while (cursor.moveToNext()) {
			PulseReminderModel model = new PulseReminderModel();
			model.setId(cursor.getInt(0));
			model.setEmail(email);
			model.setReminderName(cursor.getString(1));
			model.setReminderTime(cursor.getString(2));
			list.add(model);
		}
		cursor.close();
		return list;
	}

	public boolean checkPulseisReminderExist() {
		return exists("SELECT 1 FROM pulse_reminder");
	}

	/**
	 * Adds a named reminder and returns its id. The id comes from the sequence shared with the
	 * interval reminders whether or not named reminders exist yet, so isReminderAvailable changes
	 * nothing.
	 */
	public long insertPulseReminder(PulseReminderModel model, boolean isReminderAvailable) {
		SQLiteDatabase db = getWritableDatabase();
		long id;
		db.beginTransaction();
		try {
			id = nextReminderId(db);
			db.execSQL("INSERT INTO pulse_reminder (id, email, reminderName, reminderTime) VALUES (?, ?, ?, ?)",
					new Object[] { id, model.getEmail(), model.getReminderName(), model.getReminderTime() });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return id;
	}

	public void deletePulseReminder(String email, int id) {
		getWritableDatabase().execSQL("DELETE FROM pulse_reminder WHERE email = ? AND id = ?",
				new Object[] { email, id });
	}

	/**
	 * The named reminder's name, or "" when it is gone.
	 */
	public String getreminderNameForPulse(int reminderId) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT reminderName FROM pulse_reminder WHERE id = ?",
				args(reminderId));
		String name = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return name;
	}

	// ---------------------------------------------------------------- alarms

	/**
	 * Adds one daily alarm of a reminder and returns its id, which the caller uses as the
	 * PendingIntent request code and the "Id" extra.
	 */
	public int insertAlarmInDB(int reminderId, String email, String deviceMac, String time) {
		ContentValues values = new ContentValues();
		values.put("reminderId", reminderId);
		values.put("email", email);
		values.put("deviceMac", deviceMac);
		values.put("time", time);
		return (int) getWritableDatabase().insert("alarm", null, values);
	}

	/**
	 * The alarm with that id, or null.
	 */
	public AlarmModel getAlarmDataByID(int id) {
		AlarmModel model = null;
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id, reminderId, time FROM alarm WHERE id = ?",
				args(id));
		if (cursor.moveToFirst()) {
			model = new AlarmModel();
			model.setId(cursor.getInt(0));
			model.setReminderId(cursor.getInt(1));
			model.setTime(cursor.getString(2));
		}
		cursor.close();
		return model;
	}

	public ArrayList<Integer> getAlarmIds(int reminderId, String email, String deviceMac) {
		return alarmIds(getReadableDatabase().rawQuery("SELECT id FROM alarm WHERE reminderId = ? AND email = ?"
				+ " AND deviceMac = ?", args(reminderId, email, deviceMac)));
	}

	public ArrayList<Integer> getAllAlarmIds() {
		return alarmIds(getReadableDatabase().rawQuery("SELECT id FROM alarm", null));
	}

	private ArrayList<Integer> alarmIds(Cursor cursor) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
		}
		cursor.close();
		return ids;
	}

	public void deleteAllAlarm(int reminderId, String email, String deviceMac) {
		getWritableDatabase().execSQL("DELETE FROM alarm WHERE reminderId = ? AND email = ? AND deviceMac = ?",
				new Object[] { reminderId, email, deviceMac });
	}

	// ---------------------------------------------------------------- guardians

	public void insertGuardian(GuardianModel model) {
		getWritableDatabase().execSQL("INSERT INTO guardian (email, name, phone) VALUES (?, ?, ?)",
				new Object[] { model.getEmail(), model.getName(), model.getPhone() });
	}

	public ArrayList<GuardianModel> getGuardianList(String email) {
		ArrayList<GuardianModel> list = new ArrayList<GuardianModel>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT name, phone FROM guardian WHERE email = ? ORDER BY id",
				args(email));
		while (cursor.moveToNext()) {
			GuardianModel model = new GuardianModel();
			model.setEmail(email);
			model.setName(cursor.getString(0));
			model.setPhone(cursor.getString(1));
			list.add(model);
		}
		cursor.close();
		return list;
	}

	// ---------------------------------------------------------------- wiping

	/**
	 * A different user logs in: everything goes but the band's GATT definitions, and the
	 * settings start over from their defaults.
	 */
	public void deleteAllTabelRecord() {
		deleteTables("user_profile", "user_goal", "guardian");
	}

	/**
	 * The band is removed: its data, reminders, alarms and settings go; the user, the goal and the
	 * guardians stay.
	 */
	public void resetTableData() {
		deleteTables();
	}

	private void deleteTables(String... userTables) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (String table : userTables) {
				db.execSQL("DELETE FROM " + table);
			}
			for (String table : new String[] { "perday_goal", "sleep_data", "minute_data", "heartrate_skintemp",
					"pulse_device_settings", "notification_settings", "device_info", "reminder", "pulse_reminder",
					"alarm" }) {
				db.execSQL("DELETE FROM " + table);
			}
			insertDefaultSettings(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
