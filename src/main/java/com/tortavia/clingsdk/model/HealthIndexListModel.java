/*
 * One health-index list entry: a long timestamp, a level and an index, read from the "time",
 * "level" and "index" keys.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

public class HealthIndexListModel {
    public long mlTimestamp;
    public int mnLevel;
    public int mnHealthIndex;

    public HealthIndexListModel(){

    }

    public HealthIndexListModel(Map<String, Object> dataMap){
        setContentWithMap(dataMap);
    }

    /**
     * There is no null check, and each call overwrites all three fields.
     */
    public void setContentWithMap(Map<String, Object> dataMap) {
        mlTimestamp = AndroidUtils.getLong(dataMap, "time");
        mnLevel = AndroidUtils.getInt(dataMap, "level");
        mnHealthIndex = AndroidUtils.getInt(dataMap, "index");
    }
}
