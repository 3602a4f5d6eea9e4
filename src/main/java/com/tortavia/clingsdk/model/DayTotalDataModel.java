/*
 * Daily totals for one user day, keyed by the day's begin time: calories, distance, heart rate,
 * step counts, sleep, skin temperature, wake-ups, sleep efficiency, sport calories and time, UV
 * and sport type. Values come in from a server-style map through setContentWithMap or from the
 * positional setter. They go out through castToMap as an upload request that carries the current
 * user's member id. compareTo orders days by begin time so lists of totals sort chronologically,
 * and isAnyDataIn tells whether a day holds a nonzero measurement.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;
import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.base.DateUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DayTotalDataModel implements Comparable<Object>{

 	/**
 	 * This is the only key compareTo looks at. It is written and read under the map key beginTime.
 	 */
 	public long mDayBeginTime = 0;
	public int mCaloriesTotal = 0;
	public int mDistanceTotal = 0;
	public int mHeartRate = 0;

	public int mRstepTotal = 0;
	public int mSleepTotal = 0;
	public int mWstepTotal = 0;
	public int mStepTotal = 0;
	public float mSkinTemperature = 0.0f;
	public int mWakeupTimes = 0;
	public float mSleepEfficent = 0.0f;

	public int mCaloriesSport = 0;
	public int mCaloriesMetablism = 0;
	public int mSportsTimeTotal = 0;

	public static final int User_HealthinfoType_Sleep = 0x00;
	public static final int User_HealthinfoType_Step = 0x01;
	public static final int User_HealthinfoType_Calories = 0x02;
	public static final int User_HealthinfoType_Distance = 0x03;
	public static final int User_HealthinfoType_HeartRate = 0x04;
	public static final int User_HealthinfoType_SkinTemp = 0x05;

	public int mnUV = 0;
	public int mnSportType;
	public DayTotalDataModel() {
		mnSportType = 0;
	}

	public DayTotalDataModel(Map<String, Object> aDicFromWeb) {
		setContentWithMap(aDicFromWeb);
	}

    /**
     * The sixteen positional arguments are passed straight to setDayTotalModel. The last two are
     * activity type and then UV, and most of the rest are ints, so swapping two arguments still
     * compiles and silently stores values in the wrong fields.
     */
    public DayTotalDataModel(long lDayBeginTime, int nCaloriesTotal, int nDistanceTotal, int nHeartRate, int nRstepTotal, int nSleepTotal, int nWstepTotal,
                             int  nStepTotal, float fSkinTemperature, int nWakeupTimes, float fSleepEfficent, int nCaloriesSport, int nCaloriesMetablism, int nSportsTimeTotal, int aActType, int anUV) {
        setDayTotalModel( lDayBeginTime,  nCaloriesTotal,  nDistanceTotal,  nHeartRate,  nRstepTotal,  nSleepTotal,
                 nWstepTotal,   nStepTotal, fSkinTemperature, nWakeupTimes, fSleepEfficent, nCaloriesSport,nCaloriesMetablism, nSportsTimeTotal, aActType, anUV);
    }

	/**
	 * Builds a two-level request: the outer map holds userid, the type day and data, and data
	 * holds each measurement under the same server keys that setContentWithMap reads, with
	 * mnSportType travelling as actnm. The member id is read from ClingDataManager's current user
	 * profile on every call.
	 */
	public Map<String, Object> castToMap()
	{
		Map<String, Object> 	requestMap 			= new HashMap<String, Object>();
		Map<String, Object> dayDataMap = new HashMap<String, Object>();


		dayDataMap.put("beginTime", mDayBeginTime);
		dayDataMap.put("caloriesTotal", mCaloriesTotal);
		dayDataMap.put("distanceTotal", mDistanceTotal);
		dayDataMap.put("wstepTotal", mWstepTotal);
		dayDataMap.put("rstepTotal", mRstepTotal);
		dayDataMap.put("stepTotal", mStepTotal);
		dayDataMap.put("heartRate", mHeartRate);
		dayDataMap.put("skinTemperature", mSkinTemperature);
		dayDataMap.put("sleepTotal", mSleepTotal);
		dayDataMap.put("wakeupTimes", "" + 0);
		dayDataMap.put("sleepEfficent", "" + 0);

		dayDataMap.put("caloriesSport", mCaloriesSport);
		dayDataMap.put("caloriesMetablism", mCaloriesMetablism);
		dayDataMap.put("sportsTimeTotal", mSportsTimeTotal);
		dayDataMap.put("actnm", mnSportType);
		dayDataMap.put("uv", mnUV);

		// The update time is Unix seconds as a decimal string: a currentTimeMillis of 5000123
		// becomes 5000.
		dayDataMap.put("updatetime", String.format("%d", System.currentTimeMillis() / 1000));

		requestMap.put("userid", ClingDataManager.getInstance().getUserProfile().mMemberId);
		requestMap.put("type", "day");
		requestMap.put("data", dayDataMap);

		return requestMap;
	}

	/**
	 * The argument is cast without a type check, so comparing against anything other than a
	 * DayTotalDataModel throws ClassCastException. Two days with the same begin time compare as 0
	 * even when their totals differ.
	 */
	public int compareTo(Object aReferDayModle) {
		DayTotalDataModel stReferDailyModel = (DayTotalDataModel)aReferDayModle;

		if (this.mDayBeginTime > stReferDailyModel.mDayBeginTime) {
			return 1;
		} else if (this.mDayBeginTime < stReferDailyModel.mDayBeginTime) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Sums the measurements as doubles so the float skin temperature and the int counters add
	 * together, and reports data only when the sum exceeds 0.01. The begin time is not part of the
	 * sum, so a day with only its time set counts as empty. A day whose only value is a skin
	 * temperature of 0.005 also counts as empty, while a single step gives 1.0 and counts.
	 */
	public boolean isAnyDataIn() {
		double dbDataSum = 0.0;

		dbDataSum += mCaloriesTotal;
		dbDataSum += mDistanceTotal;
		dbDataSum += mHeartRate;
		dbDataSum += mRstepTotal;
		dbDataSum += mSleepTotal;

		dbDataSum += mWstepTotal;
		dbDataSum += mStepTotal;
		dbDataSum += mSkinTemperature;
		dbDataSum += mWakeupTimes;

		dbDataSum += mCaloriesSport;
		dbDataSum += mCaloriesMetablism;
		dbDataSum += mSportsTimeTotal;
		dbDataSum += mnUV;

		if (dbDataSum > 0.01) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads every field from the map by its server key, beginTime as a long and skinTemperature
	 * and sleepEfficent as floats. Whatever AndroidUtils returns for a missing key is what ends up
	 * in the field.
	 */
	public void setContentWithMap(Map<String, Object> aDicFromWeb) {
 		mDayBeginTime 		= AndroidUtils.getLong(aDicFromWeb, 	"beginTime");
		mCaloriesTotal 		= AndroidUtils.getInt(aDicFromWeb, 	"caloriesTotal");
		mDistanceTotal 		= AndroidUtils.getInt(aDicFromWeb, 	"distanceTotal");
		mHeartRate 			= AndroidUtils.getInt(aDicFromWeb, 	"heartRate");
		mRstepTotal 		= AndroidUtils.getInt(aDicFromWeb, 	"rstepTotal");

		mSleepTotal 		= AndroidUtils.getInt(aDicFromWeb, 	"sleepTotal");
		mWstepTotal 		= AndroidUtils.getInt(aDicFromWeb, 	"wstepTotal");
		mStepTotal 			= AndroidUtils.getInt(aDicFromWeb, 	"stepTotal");

		mSkinTemperature     = AndroidUtils.getFloat(aDicFromWeb, 	"skinTemperature");
		mWakeupTimes 		= AndroidUtils.getInt(aDicFromWeb,  	"wakeupTimes");
		mSleepEfficent 		= AndroidUtils.getFloat(aDicFromWeb,   "sleepEfficent");

		mCaloriesSport 		= AndroidUtils.getInt(aDicFromWeb,      "caloriesSport");
		mCaloriesMetablism 	= AndroidUtils.getInt(aDicFromWeb,      "caloriesMetablism");
		mSportsTimeTotal 	= AndroidUtils.getInt(aDicFromWeb,      "sportsTimeTotal");

		mnUV 				= AndroidUtils.getInt(aDicFromWeb,      "uv");
		mnSportType			= AndroidUtils.getInt(aDicFromWeb,      "actnm");

	}

    /**
     * Overwrites every field in one call, and the positional constructor relies on it to
     * initialise the object.
     */
    public void setDayTotalModel(long  lDayBeginTime, int aCaloriesTotal, int aDistanceTotal, int aHeartRate, int aRstepTotal, int aSleepTotal, int aWstepTotal,
                                int aStepTotal, float fSkinTemperature, int aWakeupTimes, float aSleepEfficent, int aCaloriesSport, int aCaloriesMetablism, int anSportsTimeTotal, int aActType, int anUV) {
        mDayBeginTime = 		lDayBeginTime;
        mCaloriesTotal = 		aCaloriesTotal;
        mDistanceTotal = 		aDistanceTotal;
        mHeartRate = 			aHeartRate;
        mRstepTotal = 			aRstepTotal;
        mSleepTotal = 			aSleepTotal;
        mWstepTotal = 			aWstepTotal;
        mStepTotal = 			aStepTotal;
        mSkinTemperature = 		fSkinTemperature;
        mWakeupTimes = 			aWakeupTimes;
        mSleepEfficent = 		aSleepEfficent;

        mCaloriesSport = 		aCaloriesSport;
        mCaloriesMetablism = 	aCaloriesMetablism;
        mSportsTimeTotal = 		anSportsTimeTotal;
		mnUV = 					anUV;
		mnSportType = 			aActType;

    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so 36.5
        // shows as 36.500000. Only some of the fields appear, and the begin time is shown both raw
        // and through DateUtils.formatDateTime.
        return String.format(Locale.US,"mDayBeginTime=%d, (%s), mCaloriesTotal=%d, mDistanceTotal=%d, mSleepTotal=%d, mStepTotal=%d, mHR =%d, mST=%f",
				mDayBeginTime, DateUtils.formatDateTime(mDayBeginTime), mCaloriesTotal,
												mDistanceTotal, mSleepTotal, mStepTotal, mHeartRate, mSkinTemperature);
    }
}
