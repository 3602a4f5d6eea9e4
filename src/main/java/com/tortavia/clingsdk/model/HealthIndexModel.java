/*
 * Parses one health-index record: a top-level "userid" plus a nested "detail" map that holds
 * summary scores and up to five sub-maps (heart rate, temperature, sleep, steps, calories). Each
 * sub-map is parsed into its own nested model, which keeps a reference to this outer object. The
 * no-argument constructor creates all five empty sub-models up front. The map constructor starts
 * with them null and creates each one only if its sub-map is present, so any of them can stay
 * null. Repeated setContentWithMap calls update existing sub-models in place; temperature is the
 * exception and is replaced by a fresh empty model whenever "TD2" is missing.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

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

    /**
     * These stay null after map construction unless the matching sub-map was present in the data.
     */
    public HealthIndexHeartrateModel mHihrm = null;
    public HealthIndexTemperatureModel mHitm = null;
    public HealthIndexSleepModel mHisleepm = null;
    public HealthIndexStepModel mHistepm = null;
    public HealthIndexCaloriesModel mHicm = null;

    public HealthIndexModel() {
        mHihrm = new HealthIndexHeartrateModel(this);
        mHitm = new HealthIndexTemperatureModel(this);
        mHisleepm = new HealthIndexSleepModel(this);
        mHistepm = new HealthIndexStepModel(this);
        mHicm = new HealthIndexCaloriesModel(this);
    }

    /**
     * The field initializers have already set all five sub-models to null, so here each one is
     * created only when its sub-map exists.
     */
    public HealthIndexModel(Map<String, Object> dataMap) {
        setContentWithMap(dataMap);
    }

    /**
     * Neither dataMap nor its "detail" entry is null-checked, and both are dereferenced. A
     * "detail" value that is not a Map throws ClassCastException at the cast.
     */
    public void setContentWithMap(Map<String, Object> dataMap) {
        mnUserId = AndroidUtils.getInt(dataMap, "userid");
        Map<String, Object> itemDetailMap = (Map<String, Object>)dataMap.get("detail");
        mlTimestamp = AndroidUtils.getLong(itemDetailMap, "Time");
        mnLevel = AndroidUtils.getInt(itemDetailMap, "Level");
        mnGender = AndroidUtils.getInt(itemDetailMap, "Gender");
        mnAge = AndroidUtils.getInt(itemDetailMap, "Age");
        // A positive "Index2" wins; for example, Index2 85 with Index 72 gives 85, while an Index2
        // of 0 gives 72.
        mnHealthIndex = AndroidUtils.getInt(itemDetailMap, "Index2");
        if(mnHealthIndex <= 0) // fall back to "Index" when "Index2" is not set
            mnHealthIndex = AndroidUtils.getInt(itemDetailMap, "Index");
        mnIndexHeartrate = AndroidUtils.getInt(itemDetailMap, "Heart");
        // The same rule applies: Temp2 36 with Temp 30 gives 36, while a Temp2 of 0 or less gives
        // the "Temp" value.
        mnIndexTemp = AndroidUtils.getInt(itemDetailMap, "Temp2");
        if(mnIndexTemp <=0) // fall back to "Temp" when "Temp2" is not set
            mnIndexTemp = AndroidUtils.getInt(itemDetailMap, "Temp");
        mnIndexSleep = AndroidUtils.getInt(itemDetailMap, "Sleep");
        mnIndexStep = AndroidUtils.getInt(itemDetailMap, "Step");
        mnIndexCalories = AndroidUtils.getInt(itemDetailMap, "Cal");

        // The cast runs before the check, so a non-Map "HRD" value throws ClassCastException here.
        // The condition below therefore only filters out null.
        Map<String, Object> DetailItemMap = (Map<String, Object>)itemDetailMap.get("HRD");
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            // This is null only for an object built from a map the first time "HRD" appears.
            // Otherwise the existing instance is overwritten, so references held elsewhere see the
            // new values.
            if(mHihrm == null) {
                mHihrm = new HealthIndexHeartrateModel(this, DetailItemMap);
            }
            else {
                mHihrm.setContentWithMap(DetailItemMap);
            }
        }

        // Unlike the other four sub-maps, "TD2" is type-checked before the cast, so a non-Map
        // value is handled the same as an absent one.
        Object temperatureDetailObj = itemDetailMap.get("TD2");
        if((temperatureDetailObj != null) && (temperatureDetailObj instanceof Map)) {
            DetailItemMap = (Map<String, Object>)temperatureDetailObj;
        }else // no "TD2" details: reset the temperature model
        {
            // Replacing the model means a record without "TD2" does not carry over the previous
            // call's temperature values. The other four sub-models keep their earlier values when
            // their sub-map is missing.
            mHitm = new HealthIndexTemperatureModel(this);
            DetailItemMap = null;
        }
        // This runs only when "TD2" was a Map. mHitm can be null here only on the first call after
        // map construction.
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            if(mHitm == null) {
                mHitm = new HealthIndexTemperatureModel(this, DetailItemMap);
            }
            else {
                mHitm.setContentWithMap(DetailItemMap);
            }
        }

        // Sleep, steps and calories below follow the same cast-then-check pattern as heart rate,
        // with the same ClassCastException on a non-Map value.
        DetailItemMap = (Map<String, Object>)itemDetailMap.get("SLD");
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            if(mHisleepm == null) {
                mHisleepm = new HealthIndexSleepModel(this, DetailItemMap);
            }
            else {
                mHisleepm.setContentWithMap(DetailItemMap);
            }
        }

        DetailItemMap = (Map<String, Object>)itemDetailMap.get("SPD");
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            if(mHistepm == null) {
                mHistepm = new HealthIndexStepModel(this, DetailItemMap);
            }
            else {
                mHistepm.setContentWithMap(DetailItemMap);
            }
        }

        DetailItemMap = (Map<String, Object>)itemDetailMap.get("CD");
        if((DetailItemMap != null) && (DetailItemMap instanceof Map)) {
            if(mHicm == null) {
                mHicm = new HealthIndexCaloriesModel(this, DetailItemMap);
            }
            else {
                mHicm.setContentWithMap(DetailItemMap);
            }
        }
    }

    /**
     * Heart-rate breakdown read from the "HRD" sub-map; each field is filled from the key that
     * matches its name without the "mn" prefix.
     */
    public static class HealthIndexHeartrateModel {
        public int mnSPHRI;
        public int mnRHR;
        public int mnRHRI;
        public int mnRHRG;
        public int mnFHRM;
        public int mnFHRI;
        public int mnFHRG;
        public int mnBHRM;
        public int mnBHRI;
        public int mnBHRG;
        public int mnSHRM;
        public int mnSHRI;
        public int mnSHRG;
        public int mnMHRM;
        public int mnMHRI;
        public int mnMHRG;
        /**
         * The owning outer model, fixed at construction.
         */
        final HealthIndexModel healthIndexModel;

        public HealthIndexHeartrateModel(HealthIndexModel healthIndexModel) {
            this.healthIndexModel = healthIndexModel;
        }

        /**
         * The raw Map passes to setContentWithMap through an unchecked conversion, so its entries
         * are not type-checked here.
         */
        public HealthIndexHeartrateModel(HealthIndexModel healthIndexModel, Map map) {
            this.healthIndexModel = healthIndexModel;
            setContentWithMap(map);
        }

        /**
         * Once the map is non-null, the instanceof test always passes, so only a null map is
         * skipped. In that case the previous values are kept.
         */
        public void setContentWithMap(Map<String, Object> map) {
            if (map != null && (map instanceof Map)) {
                mnSPHRI = AndroidUtils.getInt(map, "SPHRI");
                mnRHR = AndroidUtils.getInt(map, "RHR");
                mnRHRI = AndroidUtils.getInt(map, "RHRI");
                mnRHRG = AndroidUtils.getInt(map, "RHRG");
                mnFHRM = AndroidUtils.getInt(map, "FHRM");
                mnFHRI = AndroidUtils.getInt(map, "FHRI");
                mnFHRG = AndroidUtils.getInt(map, "FHRG");
                mnBHRM = AndroidUtils.getInt(map, "BHRM");
                mnBHRI = AndroidUtils.getInt(map, "BHRI");
                mnBHRG = AndroidUtils.getInt(map, "BHRG");
                mnSHRM = AndroidUtils.getInt(map, "SHRM");
                mnSHRI = AndroidUtils.getInt(map, "SHRI");
                mnSHRG = AndroidUtils.getInt(map, "SHRG");
                mnMHRM = AndroidUtils.getInt(map, "MHRM");
                mnMHRI = AndroidUtils.getInt(map, "MHRI");
                mnMHRG = AndroidUtils.getInt(map, "MHRG");
            }
        }
    }

    public static class HealthIndexTemperatureModel {
        public float mfTempAvg;
        /**
         * The order of this array defines the layout of mfPeriod: mfPeriod[0] holds the value for
         * the first key and mfPeriod[10] the value for the last.
         */
        public final String[] msStringTempKeys = new String[]{
                "TLt27H",
                "T27_28H",
                "T28_29H",
                "T29_30H",
                "T30_31H",
                "T31_34H",
                "T34_35H",
                "T35_36H",
                "T36_37H",
                "T37_38H",
                "TGt38H"};
        /**
         * Instance initializers run in textual order, so the key array must stay declared above
         * this line and mfPeriod; otherwise .length would hit a null array.
         */
        public final int mnKeyCount = msStringTempKeys.length;
        /**
         * This is public and not final, so outside code can replace it or null it.
         * setContentWithMap reallocates it when it is null.
         */
        public float[] mfPeriod = new float[mnKeyCount];
        final HealthIndexModel healthIndexModel;

        public HealthIndexTemperatureModel(HealthIndexModel healthIndexModel) {
            this.healthIndexModel = healthIndexModel;
        }

        public HealthIndexTemperatureModel(HealthIndexModel healthIndexModel, Map map) {
            this.healthIndexModel = healthIndexModel;
            setContentWithMap(map);
        }

        /**
         * A non-null map overwrites the average and all eleven period entries. Each Float from
         * AndroidUtils is unboxed into the primitive slot.
         */
        public void setContentWithMap(Map<String, Object> map) {
            if (map != null && (map instanceof Map)) {
                mfTempAvg = AndroidUtils.getFloat(map, "AVGT");
                if (mfPeriod == null) {
                    mfPeriod = new float[mnKeyCount];
                }
                // This loop writes an array of exactly mnKeyCount elements only if mfPeriod still
                // has that length; a shorter array assigned from outside would overflow.
                for (int i = 0; i < mnKeyCount; i++) {
                    mfPeriod[i] = AndroidUtils.getFloat(map, msStringTempKeys[i]);
                }
            }
        }
    }

    /**
     * Sleep totals, goal, light and sound periods, held as longs read from "SLT", "SLG", "LSL" and
     * "DSL".
     */
    public static class HealthIndexSleepModel {
        public long mlPeriodSleepTotal;
        public long mlPeriodSleepGoal;
        public long mlPeriodSleepLight;
        public long mlPeriodSleepSound;
        final HealthIndexModel healthIndexModel;

        public HealthIndexSleepModel(HealthIndexModel healthIndexModel) {
            this.healthIndexModel = healthIndexModel;
        }

        public HealthIndexSleepModel(HealthIndexModel healthIndexModel, Map map) {
            this.healthIndexModel = healthIndexModel;
            setContentWithMap(map);
        }

        public void setContentWithMap(Map<String, Object> map) {
            if (map != null && (map instanceof Map)) {
                mlPeriodSleepTotal = AndroidUtils.getLong(map, "SLT");
                mlPeriodSleepGoal = AndroidUtils.getLong(map, "SLG");
                mlPeriodSleepLight = AndroidUtils.getLong(map, "LSL");
                mlPeriodSleepSound = AndroidUtils.getLong(map, "DSL");
            }
        }
    }

    /**
     * Step count and step goal, read from "SP" and "SPG".
     */
    public static class HealthIndexStepModel {
        public int mnStepTotal;
        public int mnStepGoal;
        final HealthIndexModel healthIndexModel;

        public HealthIndexStepModel(HealthIndexModel healthIndexModel) {
            this.healthIndexModel = healthIndexModel;
        }

        public HealthIndexStepModel(HealthIndexModel healthIndexModel, Map map) {
            this.healthIndexModel = healthIndexModel;
            setContentWithMap(map);
        }

        public void setContentWithMap(Map<String, Object> map) {
            if (map != null && (map instanceof Map)) {
                mnStepTotal = AndroidUtils.getInt(map, "SP");
                mnStepGoal = AndroidUtils.getInt(map, "SPG");
            }
        }
    }

    /**
     * Calorie figures read from "CM", "CS" and "CSG"; a null map leaves all three unchanged.
     */
    public static class HealthIndexCaloriesModel {
        public int mnCaloriesMetablism;
        public int mnCaloriesSport;
        public int mnCaloriesSportGoal;
        final HealthIndexModel healthIndexModel;

        public HealthIndexCaloriesModel(HealthIndexModel healthIndexModel) {
            this.healthIndexModel = healthIndexModel;
        }

        public HealthIndexCaloriesModel(HealthIndexModel healthIndexModel, Map map) {
            this.healthIndexModel = healthIndexModel;
            setContentWithMap(map);
        }

        public void setContentWithMap(Map<String, Object> map) {
            if (map != null && (map instanceof Map)) {
                mnCaloriesMetablism = AndroidUtils.getInt(map, "CM");
                mnCaloriesSport = AndroidUtils.getInt(map, "CS");
                mnCaloriesSportGoal = AndroidUtils.getInt(map, "CSG");
            }
        }
    }
}
