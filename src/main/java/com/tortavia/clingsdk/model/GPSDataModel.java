/*
 * One GPS sample (timestamp, longitude, latitude and distance) read from a map with short keys,
 * with a toString that formats all four for display.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

public class GPSDataModel implements Comparable<Object> {

    public int mnTimeStamp = 0;
    public double mdLng = 0;
    public double mdLat = 0;
    public float mfDis = 0;

    public GPSDataModel() {

    }

    public GPSDataModel(Map<String, Object> dataMap) {
        setContentWithMap(dataMap);
    }

    /**
     * Every pair of instances compares as equal, whatever the argument.
     */
    @Override
    public int compareTo(Object o) {
        return 0;
    }

    /**
     * There is no null check on the map here, unlike most of the other models; the map goes
     * straight to AndroidUtils.
     */
    public void setContentWithMap(Map<String, Object> dataMap) {
        mnTimeStamp = AndroidUtils.getInt(dataMap, "t");
        // The value is read as a float and then widened to double, so longitude and latitude carry
        // only float precision, about seven significant digits.
        mdLng = AndroidUtils.getFloat(dataMap, "lng").floatValue();
        mdLat = AndroidUtils.getFloat(dataMap, "lat").floatValue();
        mfDis = AndroidUtils.getFloat(dataMap, "dis");
    }

    @Override
    public String toString() {
        return String.format("timestamp:%d, ", mnTimeStamp) +
                String.format("lng:%f, ", mdLng) +
                String.format("lat:%f ", mdLat) +
                String.format("dis:%f ", mfDis);
    }
}
