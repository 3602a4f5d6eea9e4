/*
 * Carries a firmware download URL and version string, taken from the "url" and "version" keys of a
 * map.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

public class FirmwareUpgradeModel {
    private static final String TAG = FirmwareUpgradeModel.class.getSimpleName();

    public String strUrl;
    public String strVer;

    public FirmwareUpgradeModel(Map<String, Object> dataMap) {
        setContentWithMap(dataMap);
    }

    /**
     * This is reached only through the map constructor, so a null map leaves both strings null.
     */
    public void setContentWithMap(Map<String, Object> dataMap) {
        if (dataMap != null) {
            strUrl  = AndroidUtils.getString(dataMap, "url");
            strVer = AndroidUtils.getString(dataMap, "version");
        }
    }
}
