/*
 * Stores and reads a wearable's per-minute samples, activity records, daily totals, contacts and
 * health-index data in one SQLite file, with each table name suffixed by the current member id
 * from ClingDataManager. One shared instance is built lazily by the nested holder, and
 * resetDatabase replaces it, which recomputes the table names and the INSERT or REPLACE statements
 * kept in static fields. The query and save methods check isReady first and return empty or
 * default results, or do nothing, until a member id above zero has been read. Bulk saves open
 * their own transactions and pass that database handle to single-row insert helpers. insertMinute
 * also keeps the last accepted minute in an instance field, which it uses to repair out-of-range
 * timestamps in later calls.
 */
package com.tortavia.clingsdk.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortavia.clingsdk.base.AndroidUtils;
import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.base.ClingLog;
import com.tortavia.clingsdk.base.DateUtils;
import com.tortavia.clingsdk.model.ContactInfoModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.HealthIndexListModel;
import com.tortavia.clingsdk.model.HealthIndexModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.TimeActivityModel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

@SuppressLint("DefaultLocale")
public class ClingDatabase extends SQLiteOpenHelper {
	/**
	 * INSERT or REPLACE texts built by initTableNames; the column order in each must match the
	 * Object array order in its insert method, and a row whose primary key already exists is
	 * replaced rather than rejected.
	 */
	static private String minuteInsertSql;
	static private String activityInsertSql;
	static private String dayTotalInsertSql;
	static private String contactInsertSql;
	static private String trailInsertSql;
	static private String gpsInsertSql;
	static private String healthIndexInsertSql;
	static private String healthIndexListInsertSql;
	private final String tag = ClingDatabase.class.getSimpleName();
	static private Context appContext;

	// Database
	private static String minuteTable = null;
	/**
	 * Table names carry the member id suffix so several members' data sit side by side in one
	 * file; they stay null until initTableNames sees a member id above zero, and isReady requires
	 * all nine of them.
	 */
	private static String minuteRowTable = null;
	private static String sportTable = null;
	private static String dayTotalTable = null;
	private static String contactTable = null;
	private static String trailTable = null;
	private static String gpsTable = null;
	private static String healthIndexTable = null;
	private static String healthIndexListTable = null;

	static private Object lock = new Object();

	/**
	 * Version 3 is passed to SQLiteOpenHelper, so opening a file written with a lower version runs
	 * onUpgrade, which drops and recreates this member's tables. Names are set here as well as in
	 * onCreate because onCreate only runs when the file is first created.
	 */
	ClingDatabase(Context context) {
		super(context, "cling_db.db", null, 3);

		appContext = context;
		initTableNames();
	}

	/**
	 * The first call loads SdkHolder, whose static block builds the instance; after resetDatabase
	 * this returns the replacement object.
	 */
	static public synchronized ClingDatabase getInstance() {
		return SdkHolder.instance;
	}

	/**
	 * Reads the column names from the header of a LIMIT 0 query, which returns no rows; any
	 * exception, such as a missing table, is logged and reported as false, so the caller will then
	 * try to add the column.
	 */
	private boolean columnExists(SQLiteDatabase db, String strTableName,
			String strColumnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + strTableName + " LIMIT 0", null);
			if (cursor != null
					&& cursor.getColumnIndex(strColumnName) != -1)
				result = true;
		} catch (Exception e) {
			ClingLog.logError(tag, "checkColumnExists1..." + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return result;
	}

	/**
	 * Existing rows get 0 in the new column through DEFAULT 0; table and column names are
	 * formatted straight into the statement, so they must be plain identifiers.
	 */
	private void addIntegerColumn(SQLiteDatabase db, String strTableName,
			String strColumnName) {
		String strSql = String.format(Locale.US,
				"ALTER TABLE %s ADD COLUMN %s integer DEFAULT 0;",
				strTableName, strColumnName);
		db.execSQL(strSql);
	}

	/**
	 * Same as addIntegerColumn but with float affinity; createTables uses it for the dis column of
	 * the GPS table.
	 */
	private void addFloatColumn(SQLiteDatabase db, String strTableName,
			String strColumnName) {
		String strSql = String
				.format(Locale.US,
						"ALTER TABLE %s ADD COLUMN %s float DEFAULT 0;",
						strTableName, strColumnName);
		db.execSQL(strSql);
	}

	/**
	 * Everything here depends on memberId being above zero; for zero or a negative id the static
	 * names and statements keep whatever they held before, which is null on the first load, and
	 * isReady then stays false. Because the fields are static, a new instance after resetDatabase
	 * rebinds all of them to the member current at that moment.
	 */
	private void initTableNames() {
		ClingLog.enableTag(tag);
		int memberId = ClingDataManager.getInstance().getUserProfile().mMemberId;
		if (memberId > 0) {
			minuteTable = "MinuteData" + memberId;
			minuteRowTable = "MinuteRowData" + memberId;
			sportTable = "SportData" + memberId;
			dayTotalTable = "DayTotalData" + memberId;
			contactTable = "ContactData" + memberId;
			trailTable = "TrailRecord" + memberId;
			gpsTable = "GPSData" + memberId;
			healthIndexTable = "HealthIndex" + memberId;
			healthIndexListTable = "HealthIndexList" + memberId;

			// for database inserting
			minuteInsertSql = "INSERT or REPLACE INTO "
					+ minuteTable
					+ " (minuteTimeStamp,wSteps,rSteps,distance,sleepSecond,sleepState,calories,skinTemperature,heartRate,isWear,skin_touch,acttype,uv) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);";
			activityInsertSql = "INSERT or REPLACE INTO "
					+ sportTable
					+ " (startTime,endTime,sporttype,totalWSteps,totalRSteps,totalSteps,wakeUpTimes,totalCalories,avgSkinTemperature,totalSleepTime,totalDistance,activityComment,uv,avghr,gpsid)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			dayTotalInsertSql = "INSERT or REPLACE INTO "
					+ dayTotalTable
					+ " (daybeginTime, caloriesTotal, distanceTotal, heartRate, rstepTotal, wstepTotal, stepTotal, sleepTotal, skinTemperature, wakeupTimes, sleepEfficent, caloriesSport, caloriesMetablism, sportsTimeTotal,acttype,uv)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			contactInsertSql = "INSERT or REPLACE INTO "
					+ contactTable
					+ " (id, avatar, phone, relation, myname, contact, onoff)VALUES(?,?,?,?,?,?,?)";
			trailInsertSql = "INSERT or REPLACE INTO "
					+ trailTable
					+ " (nGpsId, lStartTime, lEndTime, fCalories, fDistance, fPace )VALUES(?,?,?,?,?,?)";
			gpsInsertSql = "INSERT or REPLACE INTO "
					+ gpsTable
					+ " (timestamp, gpsid, localid, lng, lat,dis)VALUES(?,?,?,?,?,?)";
			healthIndexInsertSql = "INSERT or REPLACE INTO "
					+ healthIndexTable
					+ " (Time,Level,Gender,Age,HealthIndex,Heart,SPHRI,RHR,RHRI,RHRG,FHRM,FHRI,FHRG,BHRM,BHRI,BHRG,SHRM,SHRI,SHRG,MHRM,MHRI,MHRG,Temp2,AVGT,TLt27H,T27_28H,T28_29H,T29_30H,T30_31H,T31_34H,T34_35H,T35_36H,T36_37H,T37_38H,TGt38H,Sleep,SLT,SLG,LSL,DSL,Step,SP,SPG,Cal,CM,CS,CSG)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			healthIndexListInsertSql = "INSERT or REPLACE INTO "
					+ healthIndexListTable
					+ " (Time,Level,HealthIndex)VALUES(?,?,?)";
		}
	}

	/**
	 * initTableNames assigns all nine names in one branch, so this turns true once a positive
	 * member id has been read and stays true afterwards.
	 */
	private boolean isReady() {
		return minuteTable != null
				&& minuteRowTable != null
				&& sportTable != null
				&& dayTotalTable != null
				&& contactTable != null
				&& trailTable != null
				&& gpsTable != null
				&& healthIndexTable != null
				&& healthIndexListTable != null;
	}

	/**
	 * Returns up to size rows with minuteTimeStamp at or after startTimestamp in ascending order,
	 * or an empty list when not ready or nothing matches; both values are bound as string
	 * arguments.
	 */
	public ArrayList<MinuteData> queryMinutes(long startTimestamp, int size) {
		ArrayList<MinuteData> minutes = new ArrayList<MinuteData>();
		if (isReady()) {
			SQLiteDatabase db = getReadableDatabase();
			String strStart = String.valueOf(startTimestamp);

			String strSql = String
					.format(Locale.US,
							"SELECT * FROM %s WHERE minuteTimeStamp >= ? Order By minuteTimeStamp limit ?;",
							minuteTable);
			Cursor cursor = db.rawQuery(strSql, new String[] { strStart,
					Integer.toString(size) });
			if(cursor != null && cursor.moveToFirst()) {
				do {
					MinuteData minuteData = new MinuteData(
							cursor.getLong(cursor
									.getColumnIndex("minuteTimeStamp")),
							cursor.getInt(cursor
									.getColumnIndex("wSteps")),
							cursor.getInt(cursor
									.getColumnIndex("rSteps")),
							cursor.getInt(cursor
									.getColumnIndex("distance")),
							cursor.getInt(cursor
									.getColumnIndex("sleepSecond")),
							cursor.getInt(cursor
									.getColumnIndex("sleepState")),
							cursor.getInt(cursor
									.getColumnIndex("calories")),
							(float) cursor.getDouble(cursor
									.getColumnIndex("skinTemperature")),
							cursor.getInt(cursor
									.getColumnIndex("heartRate")),
							cursor.getInt(cursor
									.getColumnIndex("isWear")),
							cursor.getInt(cursor
									.getColumnIndex("skin_touch")),
							cursor.getInt(cursor
									.getColumnIndex("acttype")),
							cursor.getInt(cursor
									.getColumnIndex("uv")));

					minutes.add(minuteData);
				} while(cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		}

		return minutes;
	}

	/**
	 * Collects activities whose startTime lies between startTime and endTime inclusive into a
	 * TreeSet, so the order of the result and the dropping of duplicates follow
	 * TimeActivityModel's natural ordering. Three constructor arguments are not read from the
	 * table and are passed as 0L, null and an empty string.
	 */
	public Set<TimeActivityModel> queryActivities(long startTime, long endTime) {
		Set<TimeActivityModel> activities = new TreeSet<TimeActivityModel>();

		if (isReady()) {
			SQLiteDatabase db = getReadableDatabase();
			String strStart = String.valueOf(startTime);
			String strEnd = String.valueOf(endTime);

			String strSql = String
					.format(Locale.US,
							"SELECT * FROM %s WHERE startTime BETWEEN ? AND ?;",
							sportTable);
			try {
				// The query runs inside a transaction that is marked successful right after
				// rawQuery; endTransaction in the finally block closes it even if building a model
				// throws.
				db.beginTransaction();
				Cursor cursor = db.rawQuery(strSql, new String[] { strStart,
						strEnd });
				db.setTransactionSuccessful();
				if (cursor != null && cursor.moveToFirst()) {
					do {
						TimeActivityModel activity = new TimeActivityModel(
								cursor.getLong(cursor
										.getColumnIndex("startTime")),
								cursor.getLong(cursor
										.getColumnIndex("endTime")),
								0L,
								cursor.getInt(cursor
										.getColumnIndex("sporttype")),
								cursor.getInt(cursor
										.getColumnIndex("totalWSteps")),
								cursor.getInt(cursor
										.getColumnIndex("totalRSteps")),
								cursor.getInt(cursor
										.getColumnIndex("totalSteps")),
								cursor.getInt(cursor
										.getColumnIndex("wakeUpTimes")),
								cursor.getFloat(cursor
										.getColumnIndex("totalCalories")),
								cursor.getFloat(cursor
										.getColumnIndex("avgSkinTemperature")),
								cursor.getInt(cursor
										.getColumnIndex("totalSleepTime")),
								cursor.getInt(cursor
										.getColumnIndex("totalDistance")),
								null,
								cursor.getString(cursor
										.getColumnIndex("activityComment")),
								"",
								cursor.getInt(cursor
										.getColumnIndex("uv")),
								cursor.getInt(cursor
										.getColumnIndex("avghr")),
								cursor.getInt(cursor
										.getColumnIndex("gpsid")));

						activities.add(activity);
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			} finally {
				db.endTransaction();
			}
		}

		return activities;
	}

	/**
	 * Builds all nine tables with CREATE TABLE IF NOT EXISTS, which changes nothing for tables
	 * that already exist, then adds columns that older layouts lacked. The minute-row table
	 * repeats the minute layout plus an activitydata column.
	 */
	public void createTables(SQLiteDatabase db) {
		String strSql = "CREATE TABLE IF NOT EXISTS "
				+ minuteTable
				+ "("
				+ "minuteTimeStamp INTEGER  NOT NULL  PRIMARY KEY DEFAULT 0,"
				+ "wSteps INTEGER DEFAULT 0,"
				+ "rSteps integer  DEFAULT 0,"
				+ "distance integer  DEFAULT 0,"
				+ "sleepSecond integer  DEFAULT 0,"
				+ "sleepState integer DEFAULT 0,"
				+ "calories integer  DEFAULT 0,"
				+ "skinTemperature Double,"
				+ "heartRate integer,"
				+ "isWear integer,"
				+ "skin_touch integer DEFAULT 0,"
				+ "acttype integer DEFAULT 0,"
				+ "uv integer DEFAULT 0)";

		String strSqlMinuteRow = "CREATE TABLE IF NOT EXISTS "
				+ minuteRowTable
				+ "("
				+ "minuteTimeStamp INTEGER  NOT NULL  PRIMARY KEY DEFAULT 0,"
				+ "wSteps INTEGER DEFAULT 0,"
				+ "rSteps integer  DEFAULT 0,"
				+ "distance integer  DEFAULT 0,"
				+ "sleepSecond integer  DEFAULT 0,"
				+ "sleepState integer DEFAULT 0,"
				+ "calories integer  DEFAULT 0,"
				+ "skinTemperature Double,"
				+ "heartRate integer,"
				+ "isWear integer,"
				+ "skin_touch integer DEFAULT 0,"
				+ "acttype integer DEFAULT 0,"
				+ "uv integer DEFAULT 0,"
				+ "activitydata integer DEFAULT 0)";

		// Keyed by the pair startTime and sporttype, so saving another activity with the same
		// start and type replaces the stored one, and deleteActivity matches on the same pair.
		String strSqlSport = "CREATE TABLE IF NOT EXISTS "
				+ sportTable
				+ "("
				+ "startTime integer  NOT NULL  DEFAULT 0,"
				+ "endTime integer  NOT NULL  DEFAULT 0,"
				+ "sporttype integer  NOT NULL  DEFAULT 0,"
				+ "totalWSteps integer  DEFAULT 0,"
				+ "totalRSteps integer DEFAULT 0,"
				+ "totalSteps integer  DEFAULT 0,"
				+ "wakeUpTimes integer DEFAULT 0,"
				+ "totalCalories integer  DEFAULT 0,"
				+ "avgSkinTemperature Float  DEFAULT 0,"
				+ "totalSleepTime integer  DEFAULT 0,"
				+ "totalDistance integer  DEFAULT 0,"
				+ "activityComment Varchar DEFAULT NO,"
				+ "uv integer DEFAULT 0,"
				+ "avghr integer DEFAULT 0,"
				+ "gpsid integer DEFAULT 0,"
				+ "Primary Key(startTime, sporttype))";

		String strSqlDayTotal = "CREATE TABLE IF NOT EXISTS "
				+ dayTotalTable
				+ "("
				+ "daybeginTime integer  NOT NULL  PRIMARY KEY DEFAULT 0,"
				+ "caloriesTotal integer DEFAULT 0,"
				+ "distanceTotal integer  DEFAULT 0,"
				+ "heartRate integer  DEFAULT 0,"
				+ "rstepTotal integer  DEFAULT 0,"
				+ "wstepTotal integer  DEFAULT 0,"
				+ "stepTotal integer DEFAULT 0,"
				+ "sleepTotal integer  DEFAULT 0,"
				+ "skinTemperature Float  DEFAULT 0,"
				+ "wakeupTimes integer  DEFAULT 0,"
				+ "sleepEfficent Float DEFAULT 0,"
				+ "caloriesSport integer  DEFAULT 0,"
				+ "caloriesMetablism integer  DEFAULT 0,"
				+ "acttype integer DEFAULT 0,"
				+ "uv integer DEFAULT 0,"
				+ "sportsTimeTotal integer  DEFAULT 0)";

		// Contacts are keyed by id, which saveContact supplies from mnId; an insert that leaves id
		// out would get 1.
		String strSqlContact = "CREATE TABLE IF NOT EXISTS "
				+ contactTable
				+ "("
				+ "id integer NOT NULL PRIMARY KEY DEFAULT 1,"
				+ "avatar Varchar DEFAULT null,"
				+ "phone Varchar  DEFAULT null,"
				+ "relation Varchar  DEFAULT null,"
				+ "myname Varchar  DEFAULT null,"
				+ "contact Varchar  DEFAULT null,"
				+ "onoff integer  DEFAULT 0)";

		String strSqlTrail = "CREATE TABLE IF NOT EXISTS "
				+ trailTable
				+ "("
				+ "nGpsId INTEGER NOT NULL PRIMARY KEY DEFAULT 0,"
				+ "lStartTime INTEGER  DEFAULT 0,"
				+ "lEndTime INTEGER  DEFAULT 0,"
				+ "fCalories Float  DEFAULT 0,"
				+ "fDistance Float  DEFAULT 0,"
				+ "fPace Float  DEFAULT 0)";

		String strSqlGPS = "CREATE TABLE IF NOT EXISTS "
				+ gpsTable
				+ "("
				+ "timestamp INTEGER NOT NULL PRIMARY KEY DEFAULT 0,"
				+ "gpsid INTEGER  DEFAULT 0,"
				+ "localid INTEGER  DEFAULT 0,"
				+ "lng DOUBLE  DEFAULT 0,"
				+ "lat DOUBLE  DEFAULT 0,"
				+ "dis Float  DEFAULT 0)";

		// Keyed by Time, which saveHealthIndex fills with the day start, giving at most one row
		// per day.
		String strSqlHealthIndex = "CREATE TABLE IF NOT EXISTS "
				+ healthIndexTable
				+ " ("
				+ "Time integer NOT NULL  PRIMARY KEY DEFAULT 0,"
				+ "Level integer DEFAULT 0,"
				+ "Gender integer DEFAULT 0,"
				+ "Age integer DEFAULT 0,"
				+ "HealthIndex integer DEFAULT 0,"
				+ "Heart integer DEFAULT 0,"
				+ "SPHRI integer DEFAULT 0,"
				+ "RHR integer DEFAULT 0,"
				+ "RHRI integer DEFAULT 0,"
				+ "RHRG integer DEFAULT 0,"
				+ "FHRM integer DEFAULT 0,"
				+ "FHRI integer DEFAULT 0,"
				+ "FHRG integer DEFAULT 0,"
				+ "BHRM integer DEFAULT 0,"
				+ "BHRI integer DEFAULT 0,"
				+ "BHRG integer DEFAULT 0,"
				+ "SHRM integer DEFAULT 0,"
				+ "SHRI integer DEFAULT 0,"
				+ "SHRG integer DEFAULT 0,"
				+ "MHRM integer DEFAULT 0,"
				+ "MHRI integer DEFAULT 0,"
				+ "MHRG integer DEFAULT 0,"
				+ "Temp2 integer DEFAULT 0,"
				+ "AVGT Float DEFAULT 0,"
				+ "TLt27H Float DEFAULT 0,"
				+ "T27_28H Float DEFAULT 0,"
				+ "T28_29H Float DEFAULT 0,"
				+ "T29_30H Float DEFAULT 0,"
				+ "T30_31H Float DEFAULT 0,"
				+ "T31_34H Float DEFAULT 0,"
				+ "T34_35H Float DEFAULT 0,"
				+ "T35_36H Float DEFAULT 0,"
				+ "T36_37H Float DEFAULT 0,"
				+ "T37_38H Float DEFAULT 0,"
				+ "TGt38H Float DEFAULT 0,"
				+ "Sleep Integer DEFAULT 0,"
				+ "SLT Long DEFAULT 0,"
				+ "SLG Long DEFAULT 0,"
				+ "LSL Long DEFAULT 0,"
				+ "DSL Long DEFAULT 0,"
				+ "Step Integer DEFAULT 0,"
				+ "SP Integer DEFAULT 0,"
				+ "SPG Integer DEFAULT 0,"
				+ "Cal Integer DEFAULT 0,"
				+ "CM Integer DEFAULT 0,"
				+ "CS Integer DEFAULT 0,"
				+ "CSG Integer DEFAULT 0" + ")";

		String strSqlHealthIndexList = "CREATE TABLE IF NOT EXISTS "
				+ healthIndexListTable
				+ " ("
				+ "Time integer NOT NULL  PRIMARY KEY DEFAULT 0,"
				+ "Level integer DEFAULT 0,"
				+ "HealthIndex integer DEFAULT 0" + ")";

		// Statements run in this order; a SQLiteException from any of them is caught below with no
		// logging, and every later statement in the block is then skipped.
		try {
			db.execSQL(strSql);
			db.execSQL(strSqlMinuteRow);
			db.execSQL(strSqlSport);
			db.execSQL(strSqlDayTotal);
			db.execSQL(strSqlContact);
			db.execSQL(strSqlTrail);
			db.execSQL(strSqlGPS);
			db.execSQL(strSqlHealthIndex);
			db.execSQL(strSqlHealthIndexList);

			// add columns missing from tables created by older versions
			if (!columnExists(db, minuteTable, "acttype"))
				addIntegerColumn(db, minuteTable, "acttype");
			if (!columnExists(db, minuteRowTable, "acttype"))
				addIntegerColumn(db, minuteRowTable, "acttype");
			if (!columnExists(db, dayTotalTable, "acttype"))
				addIntegerColumn(db, dayTotalTable, "acttype");
			if (!columnExists(db, minuteTable, "uv"))
				addIntegerColumn(db, minuteTable, "uv");
			if (!columnExists(db, minuteRowTable, "uv"))
				addIntegerColumn(db, minuteRowTable, "uv");
			if (!columnExists(db, dayTotalTable, "uv"))
				addIntegerColumn(db, dayTotalTable, "uv");
			if (!columnExists(db, sportTable, "uv"))
				addIntegerColumn(db, sportTable, "uv");
			if (!columnExists(db, sportTable, "avghr"))
				addIntegerColumn(db, sportTable, "avghr");
			if (!columnExists(db, sportTable, "gpsid"))
				addIntegerColumn(db, sportTable, "gpsid");
			if (!columnExists(db, gpsTable, "dis"))
				addFloatColumn(db, gpsTable, "dis");

		} catch (SQLiteException e) {

		}
	}

	/**
	 * Writes one row through the caller's handle so saveDayTotals can batch many in its
	 * transaction; mDayBeginTime is cast to int and an existing row for that day is replaced. A
	 * null model or a not-ready state writes nothing, while a failing statement throws out to the
	 * caller.
	 */
	public void insertDayTotal(SQLiteDatabase db, DayTotalDataModel dayTotal) {
		if (dayTotal != null && isReady()) {
			db.execSQL(
					dayTotalInsertSql,
					new Object[] { (int) dayTotal.mDayBeginTime,
							dayTotal.mCaloriesTotal, dayTotal.mDistanceTotal,
							dayTotal.mHeartRate, dayTotal.mRstepTotal,
							dayTotal.mWstepTotal, dayTotal.mStepTotal,
							dayTotal.mSleepTotal, dayTotal.mSkinTemperature,
							dayTotal.mWakeupTimes, dayTotal.mSleepEfficent,
							dayTotal.mCaloriesSport,
							dayTotal.mCaloriesMetablism,
							dayTotal.mSportsTimeTotal, dayTotal.mnSportType,
							dayTotal.mnUV });
		}
	}

	/**
	 * Upserts by contact id; the enabled flag is stored as 1 or 0, and mstrComment goes to the
	 * contact column, which queryContacts reads back into mstrComment.
	 */
	public void saveContact(ContactInfoModel contactInfo) {
		if (contactInfo != null && isReady()) {
			SQLiteDatabase db = getReadableDatabase();
			db.execSQL(
					contactInsertSql,
					new Object[] { contactInfo.mnId, contactInfo.mstrAvatar,
							contactInfo.mstrPhone, contactInfo.mstrRelation,
							contactInfo.mstrMyName, contactInfo.mstrComment,
							contactInfo.mbEnabled ? 1 : 0 });
		}
	}

	/**
	 * Only timestamps above 1388505600 are kept, and each is folded to its day start by DateUtils,
	 * so a later index on the same day replaces the earlier row. The nested mHihrm, mHitm,
	 * mHisleepm, mHistepm and mHicm objects must be non-null and mfPeriod must hold at least 11
	 * entries, or building the argument array throws before anything is written.
	 */
	public void saveHealthIndex(HealthIndexModel index) {
		if (index != null && index.mlTimestamp > 1388505600 && isReady()) {
			SQLiteDatabase db = getWritableDatabase();
			long startTime = DateUtils.getDayStartSeconds(index.mlTimestamp);
			// The trailing index comments count the 47 placeholders of healthIndexInsertSql in
			// order, from Time at 0 to CSG at 46.
			db.execSQL(
					healthIndexInsertSql,
					new Object[] {
							startTime, // 0
							index.mnLevel, // 1
							index.mnGender, // 2
							index.mnAge, // 3
							index.mnHealthIndex, // 4
							index.mnIndexHeartrate, // 5
							index.mHihrm.mnSPHRI, // 6
							index.mHihrm.mnRHR, // 7
							index.mHihrm.mnRHRI, // 8
							index.mHihrm.mnRHRG, // 9
							index.mHihrm.mnFHRM, // 10
							index.mHihrm.mnFHRI, // 11
							index.mHihrm.mnFHRG, // 12
							index.mHihrm.mnBHRM, // 13
							index.mHihrm.mnBHRI, // 14
							index.mHihrm.mnBHRG, // 15
							index.mHihrm.mnSHRM, // 16
							index.mHihrm.mnSHRI, // 17
							index.mHihrm.mnSHRG, // 18
							index.mHihrm.mnMHRM, // 19
							index.mHihrm.mnMHRI, // 20
							index.mHihrm.mnMHRG, // 21
							index.mnIndexTemp, // 22
							index.mHitm.mfTempAvg, // 23
							index.mHitm.mfPeriod[0], // 24
							index.mHitm.mfPeriod[1], // 25
							index.mHitm.mfPeriod[2], // 26
							index.mHitm.mfPeriod[3], // 27
							index.mHitm.mfPeriod[4], // 28
							index.mHitm.mfPeriod[5], // 29
							index.mHitm.mfPeriod[6], // 30
							index.mHitm.mfPeriod[7], // 31
							index.mHitm.mfPeriod[8], // 32
							index.mHitm.mfPeriod[9], // 33
							index.mHitm.mfPeriod[10], // 34
							index.mnIndexSleep, // 35
							index.mHisleepm.mlPeriodSleepTotal, // 36
							index.mHisleepm.mlPeriodSleepGoal, // 37
							index.mHisleepm.mlPeriodSleepLight, // 38
							index.mHisleepm.mlPeriodSleepSound, // 39
							index.mnIndexStep, // 40
							index.mHistepm.mnStepTotal, // 41
							index.mHistepm.mnStepGoal, // 42
							index.mnIndexCalories, // 43
							index.mHicm.mnCaloriesMetablism, // 44
							index.mHicm.mnCaloriesSport, // 45
							index.mHicm.mnCaloriesSportGoal // 46
					});
		}
	}

	/**
	 * Deletes the sport row matching the key pair startTime and sporttype; both values are
	 * formatted into the SQL with %d, and nothing is raised when no row matches.
	 */
	public void deleteActivity(TimeActivityModel activity) {
		if (activity != null && isReady()) {
			SQLiteDatabase db = getWritableDatabase();
			ClingLog.logDebugInfo(
					tag,
					"delete bubble: %s, %s",
					AndroidUtils.getSportTypeName(activity.miSporttype),
					DateUtils.formatDateTime(activity.mlStartTime));
			while (db.isDbLockedByCurrentThread()) {
				ClingLog.logDebugInfo(tag, "Locking...");
			}
			String strSql = String
					.format(Locale.US,
							"DELETE FROM %s WHERE startTime = %d AND sporttype = %d;",
							sportTable, activity.mlStartTime,
							activity.miSporttype);
			db.execSQL(strSql);
		}
	}

	/**
	 * Returns false only when the statement throws SQLException; a null model, a timestamp at or
	 * below 1388505600 or a not-ready state writes nothing yet still returns true, so
	 * saveHealthIndexList counts such entries as successes. The key is the day start, so entries
	 * on one day collapse into one row and the last one written wins.
	 */
	public boolean insertHealthIndexList(SQLiteDatabase db,
			HealthIndexListModel index) {
		boolean result = true;
		if (index != null && index.mlTimestamp > 1388505600 && isReady()) {
			try {
				long startTime = DateUtils.getDayStartSeconds(index.mlTimestamp);
				db.execSQL(healthIndexListInsertSql, new Object[] {
						startTime, // 0
						index.mnLevel, // 1
						index.mnHealthIndex // 2
				});
			} catch (SQLException ex) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Normalises one sample before writing: repairs an out-of-range timestamp from the last
	 * accepted one, aligns it to the minute, derives sleepSecond from sleepState and clamps the
	 * temperature. It mutates the MinuteData passed in; in range here means from 1388505600 up to
	 * the current second inclusive.
	 */
	public boolean insertMinute(SQLiteDatabase db, MinuteData minuteData) {
		boolean result = true;
		if (minuteData != null && isReady()) {
			long curTimestamp = DateUtils.getCurrentSeconds();
			// An out-of-range timestamp is replaced by lastMinuteTimestamp plus 60 when that
			// previous value is itself in range; when it is not, as with the initial 0, the sample
			// is dropped and true is still returned.
			if (minuteData.minuteTimeStamp > curTimestamp
					|| minuteData.minuteTimeStamp < 1388505600) {
				if (lastMinuteTimestamp > curTimestamp
						|| lastMinuteTimestamp < 1388505600) {
					return result;
				} else {
					minuteData.minuteTimeStamp = lastMinuteTimestamp + 60;
				}
			}
			
			// The repaired value can still be out of range, for example when the last accepted
			// minute lies within 60 seconds of now, and then the sample is rejected with false.
			if (minuteData.minuteTimeStamp > curTimestamp
					|| minuteData.minuteTimeStamp < 1388505600) {
				return false;
			}
			
			// Example: 1400000075 floors to 1400000040 with remainder 35, which is above 30, so
			// both lastMinuteTimestamp and the sample become 1400000100. For 1400000045 the
			// remainder 5 only sets lastMinuteTimestamp to 1400000040, and the stored timestamp
			// keeps its seconds.
			lastMinuteTimestamp = (minuteData.minuteTimeStamp / 60) * 60;
			if (minuteData.minuteTimeStamp % 60 > 30) {
				lastMinuteTimestamp += 60;
				minuteData.minuteTimeStamp = lastMinuteTimestamp;
			}

			// A minute in sleepState 2, 3 or 4 counts as a full 60 seconds of sleep and any other
			// state as 0, overwriting whatever sleepSecond arrived with.
			if (minuteData.sleepState == 4 || minuteData.sleepState == 3
					|| minuteData.sleepState == 2) {
				minuteData.sleepSecond = 60;
			} else
				minuteData.sleepSecond = 0;

			// Temperatures are clamped to the range 20 to 43, so 18.5 is stored as 20 and 44.1 as
			// 43.
			if (minuteData.skinTemperature <= 20.0f) {
				minuteData.skinTemperature = 20.0;
			} else if (minuteData.skinTemperature >= 43.0f) {
				minuteData.skinTemperature = 43.0;
			}

			// A failing insert is logged and reported as false without rethrowing, so saveMinutes
			// keeps looping and still commits its block.
			try {
				db.execSQL(
						minuteInsertSql,
						new Object[] { minuteData.minuteTimeStamp,
								minuteData.wSteps, minuteData.rSteps,
								minuteData.distance, minuteData.sleepSecond,
								minuteData.sleepState, minuteData.calories,
								minuteData.skinTemperature,
								minuteData.heartRate, minuteData.isWear,
								minuteData.skin_touch, minuteData.acttype,
								minuteData.uv });

			} catch (SQLException ex) {
				ClingLog.logError(tag,
						"ERROR: datadbg: Saving minute data: %d(%s)",
						minuteData.minuteTimeStamp,
						DateUtils.formatDateTime(minuteData.minuteTimeStamp));
				ex.printStackTrace();
				result = false;
			}
		} else
			result = false;

		return result;
	}

	/**
	 * Writes in blocks of 500, each in its own transaction that is committed even when some rows
	 * returned false; the result is false if any row failed. The outer loop runs size/500 + 1
	 * times, so 1001 samples give blocks 0 to 499, 500 to 999 and the last sample alone. Rows go
	 * in list order, which matters because each repaired timestamp depends on the one accepted
	 * before it.
	 */
	public boolean saveMinutes(ArrayList<MinuteData> minutes) {
		boolean result = true;

		if (isReady() && minutes != null && minutes.size() > 0) {
			SQLiteDatabase db = getWritableDatabase();

			final int Block = 500;
			for (int i = 0; i < (minutes.size() / Block) + 1; i++) {
				db.beginTransaction();
				try {
					for (int j = 0; j < Block; j++) {
						if (i * Block + j >= minutes.size())
							break;

						MinuteData minuteData = minutes.get(i * Block + j);
						if (!insertMinute(db, minuteData)) {
							result = false;
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		return result;
	}

	/**
	 * Returns stored minutes between start and end, with end capped at the current second, and
	 * adds blank MinuteData entries for gaps so the list advances about one minute per entry.
	 * Stored timestamps are floored to the minute in the result, nothing is added after the last
	 * stored row, and the list is empty when no rows match.
	 */
	public ArrayList<MinuteData> queryMinutesFilled(long start, long end) {
		ArrayList<MinuteData> minutes = new ArrayList<MinuteData>();

		if (isReady()) {
			SQLiteDatabase db = getReadableDatabase();
			String strStart = String.valueOf(start);
			final long curTimestamp = DateUtils.getCurrentSeconds();
			String strEnd = String.valueOf(end > curTimestamp ? curTimestamp
					: end);

			String strSql = String
					.format(Locale.US,
							"SELECT * FROM %s WHERE  minuteTimeStamp BETWEEN ? AND ?;",
							minuteTable);
			final long minutesInterval = 60;
			try {
				db.beginTransaction();
				Cursor cursor = db.rawQuery(strSql, new String[] { strStart,
						strEnd });
				db.setTransactionSuccessful();

				if (cursor != null && cursor.moveToFirst()) {
					// initTime starts at start floored to the minute, so a gap between start and
					// the first stored row is filled too; afterwards it tracks the previous row's
					// floored timestamp.
					long initTime = (start / minutesInterval) * minutesInterval;

					do {
						long timestamp = (cursor.getLong(cursor
								.getColumnIndex("minuteTimeStamp")) / minutesInterval)
								* minutesInterval;

						// fill gaps with empty minutes
						if ((timestamp - initTime) > (minutesInterval + minutesInterval / 2)) {
							// Gaps over 90 seconds get (diff + 30) / 60 - 1 blanks: with initTime
							// 1400000040 and a row at 1400000220 the diff is 180, giving 210 / 60
							// - 1 = 2 blanks at 1400000100 and 1400000160 before the row. A diff
							// of 60 or 90 adds none.
							int cnt = (int) ((minutesInterval / 2 + (timestamp - initTime)) / minutesInterval) - 1;
							for (int i = 0; i < cnt; i++) {
								MinuteData minuteData = new MinuteData();
								minuteData.minuteTimeStamp = (i + 1) * (int) minutesInterval
										+ initTime;
								minutes.add(minuteData);
							}
						}

						MinuteData minuteData = new MinuteData(
								timestamp,
								cursor.getInt(cursor
										.getColumnIndex("wSteps")),
								cursor.getInt(cursor
										.getColumnIndex("rSteps")),
								cursor.getInt(cursor
										.getColumnIndex("distance")),
								cursor.getInt(cursor
										.getColumnIndex("sleepSecond")),
								cursor.getInt(cursor
										.getColumnIndex("sleepState")),
								cursor.getInt(cursor
										.getColumnIndex("calories")),
								cursor.getDouble(cursor
										.getColumnIndex("skinTemperature")),
								cursor.getInt(cursor
										.getColumnIndex("heartRate")),
								cursor.getInt(cursor
										.getColumnIndex("isWear")),
								cursor.getInt(cursor
										.getColumnIndex("skin_touch")),
								cursor.getInt(cursor
										.getColumnIndex("acttype")),
								cursor.getInt(cursor
										.getColumnIndex("uv")));
						minutes.add(minuteData);
						initTime = timestamp;
					} while (cursor.moveToNext());
				}
				if (cursor != null)
					cursor.close();
			} finally {
				db.endTransaction();
			}
		}
		return minutes;
	}

	/**
	 * Swaps the shared instance through SdkHolder.reset, which reruns initTableNames for the
	 * member current now; references obtained earlier from getInstance still point at the old
	 * object, and its lastMinuteTimestamp is not carried over.
	 */
	public void resetDatabase() {
		SdkHolder.reset();
	}

	/**
	 * Upserts on the key pair startTime and sporttype. The times, calories, sleep time and
	 * distance are cast to int, so fractional values are truncated toward zero, for example 12.9
	 * calories become 12.
	 */
	public void saveActivity(TimeActivityModel activity) {
		if (activity != null && isReady()) {
			SQLiteDatabase db = getWritableDatabase();

			db.execSQL(
					activityInsertSql,
					new Object[] { (int) activity.mlStartTime,
							(int) activity.mlEndTime, activity.miSporttype,
							activity.miTotalWSteps, activity.miTotalRSteps,
							activity.miTotalSteps, activity.miWakeUpTimes,
							(int) activity.mfTotalCalories,
							activity.mfAvgSkinTemperature,
							(int) activity.mfTotalSleepTime,
							(int) activity.mfTotalDistance,
							activity.mstrActivityComment, activity.miUV,
							activity.miAvgHr, activity.miGPSID });
		}
	}

	/**
	 * All rows share one transaction; insertDayTotal does not catch SQLException, so a failing row
	 * throws before setTransactionSuccessful and endTransaction rolls back the whole list.
	 */
	public void saveDayTotals(ArrayList<DayTotalDataModel> dayTotals) {
		if (dayTotals != null && dayTotals.size() > 0 && isReady()) {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				for (DayTotalDataModel dayTotal : dayTotals) {
					insertDayTotal(db, dayTotal);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Counts rows with minuteTimeStamp in the inclusive range; COUNT(*) gives a single-row cursor,
	 * and 0 is returned when not ready.
	 */
	public int countMinutes(long start, long end) {
		int count = 0;

		if (isReady()) {
			SQLiteDatabase db = getReadableDatabase();
			String strStart = String.valueOf(start);
			String strEnd = String.valueOf(end);

			String strSql = String
					.format(Locale.US,
							"SELECT COUNT(*) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ? ;",
							minuteTable);
			Cursor cursor = db.rawQuery(strSql, new String[] { strStart,
					strEnd });
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			if (cursor != null)
				cursor.close();
		}

		return count;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	/**
	 * Synchronized, so calls from different threads run one at a time; after opening it sleeps in
	 * 1 ms steps while isDbLockedByCurrentThread reports true, ignoring interrupts.
	 */
	@Override
	synchronized public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		while (db.isDbLockedByCurrentThread()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException ignore) {
			}
		}
		return db;
	}

	/**
	 * Returns the earliest minuteTimeStamp above 1388505600 and no later than the current second,
	 * or 0 when there is none or the tables are not ready; the bounds are formatted into the SQL
	 * and only the LIMIT is bound.
	 */
	public long getFirstMinuteTimestamp() {
		long timestamp = 0;

		if (isReady()) {
			SQLiteDatabase db = getReadableDatabase();
			String strTop = String.valueOf(1);

			String strSql = String
					.format(Locale.US,
							"SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By minuteTimeStamp Limit ?;",
							minuteTable, 1388505600, DateUtils.getCurrentMillis() / 1000);
			Cursor cursor = db.rawQuery(strSql, new String[] { strTop });
			if (cursor != null && cursor.moveToFirst()) {
				timestamp = cursor.getLong(cursor
						.getColumnIndex("minuteTimeStamp"));
			}
			if (cursor != null)
				cursor.close();
		}

		return timestamp;
	}

	/**
	 * Last minute accepted by insertMinute on this instance; it starts at 0, so the first
	 * out-of-range sample after construction is dropped rather than repaired.
	 */
	private long lastMinuteTimestamp = 0;

	/**
	 * Same 500-per-transaction batching as saveMinutes; the result turns false only for entries
	 * whose insert threw, and each block is committed even when some entries failed.
	 */
	public boolean saveHealthIndexList(ArrayList<HealthIndexListModel> arrayHealthIndex) {
		boolean result = true;

		if (isReady() && arrayHealthIndex != null && arrayHealthIndex.size() > 0) {
			SQLiteDatabase db = getWritableDatabase();

			final int block = 500;
			for (int i = 0; i < (arrayHealthIndex.size() / block) + 1; i++) {
				db.beginTransaction();
				try {
					for (int j = 0; j < block; j++) {
						if (i * block + j >= arrayHealthIndex.size())
							break;

						HealthIndexListModel index = arrayHealthIndex.get(i * block + j);

						if (!insertHealthIndexList(db, index)) {
							result = false;
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}

		return result;
	}

	/**
	 * Mirror of getFirstMinuteTimestamp with descending order, so it yields the newest minute in
	 * the same window, or 0.
	 */
	public long getLastMinuteTimestamp() {
		long timestamp = 0;

		if (isReady()) {
			SQLiteDatabase db = getReadableDatabase();
			String strTop = String.valueOf(1);

			String strSql = String
					.format(Locale.US,
							"SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By minuteTimeStamp Desc Limit ?;",
							minuteTable, 1388505600, DateUtils.getCurrentMillis() / 1000);
			Cursor cursor = db.rawQuery(strSql, new String[] { strTop });
			if (cursor != null && cursor.moveToFirst()) {
				timestamp = cursor.getLong(cursor
						.getColumnIndex("minuteTimeStamp"));
			}
			if (cursor != null)
				cursor.close();
		}

		return timestamp;
	}

	/**
	 * Removes all rows from the current member's contact table; contact tables of other members
	 * are untouched.
	 */
	public void clearContacts() {
		if (isReady()) {
			SQLiteDatabase db = getReadableDatabase();
			db.execSQL(String.format(Locale.US, "DELETE FROM %s;", contactTable));
		}

	}

	/**
	 * Returns contacts ordered by id, or null rather than an empty list when the table is empty or
	 * not ready, so callers such as getMyName must check for null; the list is created on the
	 * first row.
	 */
	public ArrayList<ContactInfoModel> queryContacts() {
		ArrayList<ContactInfoModel> contacts = null;
		if (isReady()) {
			SQLiteDatabase db = getReadableDatabase();
			String strSql = String
					.format(Locale.US,
							"SELECT * FROM %s Order by id;", contactTable);
			Cursor cursor = db.rawQuery(strSql, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {

					ContactInfoModel contactInfo = new ContactInfoModel();
					contactInfo.mnId = cursor.getInt(cursor
							.getColumnIndex("id"));
					contactInfo.mstrAvatar = cursor.getString(cursor
							.getColumnIndex("avatar"));
					contactInfo.mstrPhone = cursor.getString(cursor
							.getColumnIndex("phone"));
					contactInfo.mstrRelation = cursor.getString(cursor
							.getColumnIndex("relation"));
					contactInfo.mstrMyName = cursor.getString(cursor
							.getColumnIndex("myname"));
					contactInfo.mstrComment = cursor.getString(cursor
							.getColumnIndex("contact"));
					contactInfo.mbEnabled = cursor.getInt(cursor
							.getColumnIndex("onoff")) != 0;

					if (contacts == null)
						contacts = new ArrayList<ContactInfoModel>();

					contacts.add(contactInfo);
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		}
		return contacts;
	}

	/**
	 * Takes mstrMyName from the first contact, in id order, whose name is non-null; returns null
	 * when no contact has one.
	 */
	public String getMyName() {
		String strName = null;

		ArrayList<ContactInfoModel> contacts = queryContacts();
		if(contacts != null && contacts.size() > 0) {
			for(ContactInfoModel contactInfo : contacts) {
				if(contactInfo.mstrMyName != null) {
					strName = contactInfo.mstrMyName;
					break;
				}
			}
		}

		return strName;
	}

	/**
	 * Runs when the file is first created and again after onUpgrade drops the tables; names are
	 * recomputed first so the created tables match the member current at that moment.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		initTableNames();
		createTables(db);
	}

	/**
	 * Drops this member's nine tables whatever oldVersion and newVersion are, then recreates them
	 * empty through onCreate, so this member's stored data is lost on upgrade while tables of
	 * other members in the file stay. If a drop throws, it returns without recreating anything;
	 * when not ready nothing happens.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (isReady()) {
			try {
				db.execSQL("DROP TABLE IF EXISTS " + minuteTable);
				db.execSQL("DROP TABLE IF EXISTS " + minuteRowTable);
				db.execSQL("DROP TABLE IF EXISTS " + sportTable);
				db.execSQL("DROP TABLE IF EXISTS " + dayTotalTable);
				db.execSQL("DROP TABLE IF EXISTS " + trailTable);
				db.execSQL("DROP TABLE IF EXISTS " + gpsTable);
				db.execSQL("DROP TABLE IF EXISTS " + contactTable);
				db.execSQL("DROP TABLE IF EXISTS " + healthIndexTable);
				db.execSQL("DROP TABLE IF EXISTS " + healthIndexListTable);
			} catch (SQLiteException ex) {
				return;
			}
			onCreate(db);
		}
	}

	/**
	 * Holds the shared instance; the class initializer runs once on first access, and reset can
	 * swap the instance afterwards, building it from AndroidUtils.getContext().
	 */
	private static class SdkHolder {
		public static ClingDatabase instance;

		static {
			reset();
		}

		static public void reset() {
			// Uses the application context the SDK was initialised with.
			instance = new ClingDatabase(AndroidUtils.getContext());
		}
	}
}
