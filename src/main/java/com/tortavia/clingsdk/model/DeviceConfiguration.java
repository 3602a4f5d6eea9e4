/*
 * Holds a device's configuration settings as int fields plus a raw language string, all read from
 * a string-keyed map whose keys carry a "devicecfg_" prefix. The no-argument constructor leaves
 * every field at its Java default. The map constructor delegates to setContentWithMap, which can
 * be called again later to overwrite the same object in place. The language string is kept as read
 * and also reduced to a small numeric code in language.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

public class DeviceConfiguration {
    public int bActFlipWristEn;
    public int bActHoldEn;
    public int nActHoldInterval;
    public int bActTapEn;
    public int nActTaptimes;
    public int nScreenOffNormal;
    public int nScreenOffHR;
    public int bNavShakeWrist;
    public int bNavTapEn;
    public int nNavTapTimes;
    public int bStreamingEnOnFG;
    public int hrDayInterval;
    public int hrNightInterval;
    public int tempDayInterval;
    public int tempNightInterval;
    public int bIdleAlertEn;
    public int idleAlertHourStart;
    public int idleAlertHourEnd;
    public int idleAlertInterval;
    public int nSleepSensitivity;
    public String sDeviceLanguage;
    public int language;
    public int bWeekendAlarmDisabled;

    public DeviceConfiguration() {

    }

    /**
     * Passing null is allowed and gives the same all-default object as the no-argument
     * constructor.
     */
    public DeviceConfiguration(Map<String, Object> dataMap) {
        setContentWithMap(dataMap);
    }

    /**
     * A null map leaves every field as it was. Otherwise every field is overwritten, so a key
     * absent from the map gets whatever AndroidUtils returns for it rather than keeping its
     * earlier value.
     */
    public void setContentWithMap(Map<String, Object> dataMap) {
        if (dataMap != null) {
            bActFlipWristEn = AndroidUtils.getInt(dataMap, "devicecfg_act_flip_en");
            bActHoldEn = AndroidUtils.getInt(dataMap, "devicecfg_act_hold_en");
            nActHoldInterval = AndroidUtils.getInt(dataMap, "devicecfg_act_hold_interval");
            bActTapEn = AndroidUtils.getInt(dataMap, "devicecfg_act_tap_en");
            nActTaptimes = AndroidUtils.getInt(dataMap, "devicecfg_act_tap_times");
            nScreenOffNormal = AndroidUtils.getInt(dataMap, "devicecfg_off_normal");
            nScreenOffHR = AndroidUtils.getInt(dataMap, "devicecfg_off_hr");
            bNavShakeWrist = AndroidUtils.getInt(dataMap, "devicecfg_nav_shake_en");
            bNavTapEn = AndroidUtils.getInt(dataMap, "devicecfg_nav_tap_en");
            nNavTapTimes = AndroidUtils.getInt(dataMap, "devicecfg_nav_tap_times");
            bStreamingEnOnFG = AndroidUtils.getInt(dataMap, "devicecfg_health_streaming_en");
            hrDayInterval = AndroidUtils.getInt(dataMap, "devicecfg_health_hr_day_int");
            hrNightInterval = AndroidUtils.getInt(dataMap, "devicecfg_health_hr_night_int");
            tempDayInterval = AndroidUtils.getInt(dataMap, "devicecfg_health_temp_day_int");
            tempNightInterval = AndroidUtils.getInt(dataMap, "devicecfg_health_temp_night_int");
            bIdleAlertEn = AndroidUtils.getInt(dataMap, "devicecfg_idle_alert_en");
            idleAlertInterval = AndroidUtils.getInt(dataMap, "devicecfg_idle_alert_int");
            idleAlertHourStart = AndroidUtils.getInt(dataMap, "devicecfg_idle_alert_start");
            idleAlertHourEnd = AndroidUtils.getInt(dataMap, "devicecfg_idle_alert_end");
            nSleepSensitivity = AndroidUtils.getInt(dataMap, "devicecfg_sleep_sense");
            sDeviceLanguage = AndroidUtils.getString(dataMap, "devicecfg_device_language");
            // Resetting to 0 first makes a null or absent language string give 0. The match is a
            // case-sensitive prefix test: "zh-cn" and "zh-cn-x" give 1, "zh-tw" gives 2, and
            // "zh-CN" or "en" give 0.
            language = 0;
            if(sDeviceLanguage != null) {
                if (sDeviceLanguage.startsWith("zh-cn")) {
                    language = 1;
                } else if (sDeviceLanguage.startsWith("zh-tw")) {
                    language = 2;
                } else {
                    language = 0;
                }
            }
            bWeekendAlarmDisabled = AndroidUtils.getInt(dataMap, "devicecfg_weekend_alarm");
        }
    }
}
