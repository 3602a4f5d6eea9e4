package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

/**
 * Health index for one user, with five detail models. The no-arg constructor creates all of them.
 * The map constructor leaves them null until a matching detail map creates them.
 */
public class HealthIndexModel {
    public long mlTimestamp;
    public int mnLevel;
    public int mnGender;
    public int mnAge;
    public int mnUserId;
    public int mnHealthIndex;
    public int mnIndexHeartrate;
    public int mnIndexTemp;
    public int mnIndexSleep;
    public int mnIndexStep;
    public int mnIndexCalories;

    public HealthIndexModel$HealthIndexHeartrateModel mHihrm = null;
    public HealthIndexModel$HealthIndexTemperatureModel mHitm = null;
    public HealthIndexModel$HealthIndexSleepModel mHisleepm = null;
    public HealthIndexModel$HealthIndexStepModel mHistepm = null;
    public HealthIndexModel$HealthIndexCaloriesModel mHicm = null;

    public HealthIndexModel() {
        mHihrm = new HealthIndexModel$HealthIndexHeartrateModel(this);
        mHitm = new HealthIndexModel$HealthIndexTemperatureModel(this);
        mHisleepm = new HealthIndexModel$HealthIndexSleepModel(this);
        mHistepm = new HealthIndexModel$HealthIndexStepModel(this);
        mHicm = new HealthIndexModel$HealthIndexCaloriesModel(this);
    }

    public HealthIndexModel(Map<String, Object> dataMap) {
        setContentWithMap(dataMap);
    }

    /**
     * "userid" is read from the top level and everything else from the nested "detail" map.
     * itemDetailMap.get is called directly, so a null dataMap or a missing "detail" entry ends in
     * a NullPointerException.
     */
    public void setContentWithMap(Map<String, Object> dataMap) {
        mnUserId = AndroidUtils.getInt(dataMap, "userid");
        Map<String, Object> itemDetailMap = (Map<String, Object>)dataMap.get("detail");
        mlTimestamp = AndroidUtils.getLong(itemDetailMap, "Time");
        mnLevel = AndroidUtils.getInt(itemDetailMap, "Level");
        mnGender = AndroidUtils.getInt(itemDetailMap, "Gender");
        mnAge = AndroidUtils.getInt(itemDetailMap, "Age");
        mnHealthIndex = AndroidUtils.getInt(itemDetailMap, "Index2");
        if(mnHealthIndex <= 0) // fall back to "Index" when "Index2" is not set
            mnHealthIndex = AndroidUtils.getInt(itemDetailMap, "Index");
        mnIndexHeartrate = AndroidUtils.getInt(itemDetailMap, "Heart");
        mnIndexTemp = AndroidUtils.getInt(itemDetailMap, "Temp2");
        if(mnIndexTemp <=0) // fall back to "Temp" when "Temp2" is not set
            mnIndexTemp = AndroidUtils.getInt(itemDetailMap, "Temp");
        mnIndexSleep = AndroidUtils.getInt(itemDetailMap, "Sleep");
        mnIndexStep = AndroidUtils.getInt(itemDetailMap, "Step");
        mnIndexCalories = AndroidUtils.getInt(itemDetailMap, "Cal");

        // Each detail model is created on first use and updated in place afterwards. When its key
        // is absent, the earlier values stay, except for temperature.
        Map<String, Object> DetailItemMap = (Map<String, Object>)itemDetailMap.get("HRD");
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            if(mHihrm == null) {
                mHihrm = new HealthIndexModel$HealthIndexHeartrateModel(this, DetailItemMap);
            }
            else {
                mHihrm.setContentWithMap(DetailItemMap);
            }
        }

        // Only "TD2" is type-checked before the cast. A non-map value under "HRD", "SLD", "SPD" or
        // "CD" raises ClassCastException.
        Object temperatureDetailObj = itemDetailMap.get("TD2");
        if((temperatureDetailObj != null) && (temperatureDetailObj instanceof Map)) {
            DetailItemMap = (Map<String, Object>)temperatureDetailObj;
        }else // no "TD2" details: reset the temperature model
        {
            // A fresh model drops temperature values from an earlier call, so they never carry
            // over to a record without "TD2".
            mHitm = new HealthIndexModel$HealthIndexTemperatureModel(this);
            DetailItemMap = null;
        }
        // DetailItemMap is non-null here only when "TD2" held a map.
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            if(mHitm == null) {
                mHitm = new HealthIndexModel$HealthIndexTemperatureModel(this, DetailItemMap);
            }
            else {
                mHitm.setContentWithMap(DetailItemMap);
            }
        }

        DetailItemMap = (Map<String, Object>)itemDetailMap.get("SLD");
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            if(mHisleepm == null) {
                mHisleepm = new HealthIndexModel$HealthIndexSleepModel(this, DetailItemMap);
            }
            else {
                mHisleepm.setContentWithMap(DetailItemMap);
            }
        }

        DetailItemMap = (Map<String, Object>)itemDetailMap.get("SPD");
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            if(mHistepm == null) {
                mHistepm = new HealthIndexModel$HealthIndexStepModel(this, DetailItemMap);
            }
            else {
                mHistepm.setContentWithMap(DetailItemMap);
            }
        }

        DetailItemMap = (Map<String, Object>)itemDetailMap.get("CD");
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            if(mHicm == null) {
                mHicm = new HealthIndexModel$HealthIndexCaloriesModel(this, DetailItemMap);
            }
            else {
                mHicm.setContentWithMap(DetailItemMap);
            }
        }
    }

}
