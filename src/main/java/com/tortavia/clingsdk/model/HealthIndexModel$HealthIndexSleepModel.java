package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

/**
 * Sleep detail from the "SLD" map, stored as longs: total from "SLT", goal from "SLG", light from
 * "LSL", sound from "DSL".
 */
public class HealthIndexModel$HealthIndexSleepModel {
    public long mlPeriodSleepTotal;
    public long mlPeriodSleepGoal;
    public long mlPeriodSleepLight;
    public long mlPeriodSleepSound;
    final HealthIndexModel healthIndexModel;

    public HealthIndexModel$HealthIndexSleepModel(HealthIndexModel healthIndexModel) {
        this.healthIndexModel = healthIndexModel;
    }

    public HealthIndexModel$HealthIndexSleepModel(HealthIndexModel healthIndexModel, Map map) {
        this.healthIndexModel = healthIndexModel;
        setContentWithMap(map);
    }

    /**
     * A null map keeps the previous values.
     */
    public void setContentWithMap(Map<String, Object> map) {
        if (map != null && (map instanceof Map)) {
            mlPeriodSleepTotal = AndroidUtils.getLong(map, "SLT");
            mlPeriodSleepGoal = AndroidUtils.getLong(map, "SLG");
            mlPeriodSleepLight = AndroidUtils.getLong(map, "LSL");
            mlPeriodSleepSound = AndroidUtils.getLong(map, "DSL");
        }
    }
}
