package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

/**
 * Step detail from the "SPD" map: total from "SP", goal from "SPG".
 */
public class HealthIndexModel$HealthIndexStepModel {
    public int mnStepTotal;
    public int mnStepGoal;
    final HealthIndexModel healthIndexModel;

    public HealthIndexModel$HealthIndexStepModel(HealthIndexModel healthIndexModel) {
        this.healthIndexModel = healthIndexModel;
    }

    public HealthIndexModel$HealthIndexStepModel(HealthIndexModel healthIndexModel, Map map) {
        this.healthIndexModel = healthIndexModel;
        setContentWithMap(map);
    }

    /**
     * A null map keeps the previous values. Otherwise both fields are overwritten.
     */
    public void setContentWithMap(Map<String, Object> map) {
        if (map != null && (map instanceof Map)) {
            mnStepTotal = AndroidUtils.getInt(map, "SP");
            mnStepGoal = AndroidUtils.getInt(map, "SPG");
        }
    }
}
