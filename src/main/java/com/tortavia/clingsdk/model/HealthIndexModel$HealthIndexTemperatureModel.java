package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

public class HealthIndexModel$HealthIndexTemperatureModel {
    public float mfTempAvg;
    /**
     * mfPeriod[i] holds the value for msStringTempKeys[i], so reordering or inserting keys shifts
     * every index. The eleven keys make mnKeyCount 11.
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
     * Must stay declared after msStringTempKeys, because field initialisers run in declaration
     * order.
     */
    public final int mnKeyCount = msStringTempKeys.length;
    public float[] mfPeriod = new float[mnKeyCount];
    final HealthIndexModel healthIndexModel;

    public HealthIndexModel$HealthIndexTemperatureModel(HealthIndexModel healthIndexModel) {
        this.healthIndexModel = healthIndexModel;
    }

    public HealthIndexModel$HealthIndexTemperatureModel(HealthIndexModel healthIndexModel, Map map) {
        this.healthIndexModel = healthIndexModel;
        setContentWithMap(map);
    }

    public void setContentWithMap(Map<String, Object> map) {
        if (map != null && (map instanceof Map)) {
            // The average comes from "AVGT". The per-bucket values are read below.
            mfTempAvg = AndroidUtils.getFloat(map, "AVGT");
            // mfPeriod is public and not final, so it may have been set to null from outside. It
            // is reallocated before filling.
            if (mfPeriod == null) {
                mfPeriod = new float[mnKeyCount];
            }
            for (int i = 0; i < mnKeyCount; i++) {
                mfPeriod[i] = AndroidUtils.getFloat(map, msStringTempKeys[i]);
            }
        }
    }
}
