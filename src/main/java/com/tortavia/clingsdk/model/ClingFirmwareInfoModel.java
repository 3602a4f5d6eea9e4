/*
 * Holds a firmware version string and its download URL. Both are read from a key-value map under
 * the keys version and url, and toString prints them as one line in a fixed US locale.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Locale;
import java.util.Map;

public class ClingFirmwareInfoModel {

	private final String TAG = ClingFirmwareInfoModel.class.getSimpleName();

	public String mstrVersion;
	public String mstrFirmwareUrl;

	public ClingFirmwareInfoModel()
    {

    }

    public ClingFirmwareInfoModel(Map<String, Object>  aMap)  {
        setContentWithMap(aMap);
    }

	public void setContentWithMap(Map<String, Object> aMap)
    {
        // A null map leaves both fields as they were, which for a newly built object means they
        // stay null.
        if (aMap == null) {
            return;
        }
        mstrVersion 	= AndroidUtils.getString(aMap, "version");
        mstrFirmwareUrl 	= AndroidUtils.getString(aMap, "url");
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Version: %s, Url: %s", mstrVersion, mstrFirmwareUrl);
    }

}
