package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

/**
 * Calorie detail from the "CD" map: "CM", "CS" and "CSG" go into the three fields in that order.
 * healthIndexModel is the owning HealthIndexModel.
 */
public class HealthIndexModel$HealthIndexCaloriesModel {
    public int mnCaloriesMetablism;
    public int mnCaloriesSport;
    public int mnCaloriesSportGoal;
    final HealthIndexModel healthIndexModel;

    public HealthIndexModel$HealthIndexCaloriesModel(HealthIndexModel healthIndexModel) {
        this.healthIndexModel = healthIndexModel;
    }

    public HealthIndexModel$HealthIndexCaloriesModel(HealthIndexModel healthIndexModel, Map map) {
        this.healthIndexModel = healthIndexModel;
        setContentWithMap(map);
    }

    /**
     * A null map leaves the previous values unchanged.
     */
    public void setContentWithMap(Map<String, Object> map) {
        if (map != null && (map instanceof Map)) {
            mnCaloriesMetablism = AndroidUtils.getInt(map, "CM");
            mnCaloriesSport = AndroidUtils.getInt(map, "CS");
            mnCaloriesSportGoal = AndroidUtils.getInt(map, "CSG");
        }
    }
}
