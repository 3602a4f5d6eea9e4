package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

/**
 * Heart-rate detail from the "HRD" map. Each field mnX is read from key "X", so renaming a field
 * must not change its key. healthIndexModel is the owning model, set once in either constructor.
 */
public class HealthIndexModel$HealthIndexHeartrateModel {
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
    final HealthIndexModel healthIndexModel;

    public HealthIndexModel$HealthIndexHeartrateModel(HealthIndexModel healthIndexModel) {
        this.healthIndexModel = healthIndexModel;
    }

    public HealthIndexModel$HealthIndexHeartrateModel(HealthIndexModel healthIndexModel, Map map) {
        this.healthIndexModel = healthIndexModel;
        setContentWithMap(map);
    }

    /**
     * A null map leaves all sixteen fields at their previous values, which are 0 on a new
     * instance. A non-null map overwrites all of them.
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
