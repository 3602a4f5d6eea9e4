/*
 * Holds per-category notification settings for a device as int fields, each read from a map key
 * named after its category. Only incomingcall, missedcall and social are public; the other eight
 * fields are private and are written only by setContentWithMap.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.base.AndroidUtils;

import java.util.Map;

public class DeviceNotification {
    public int incomingcall;
    public int missedcall;
    private int voicemail;
    public int social;
    private int schedule;
    private int devicePushEmail;
    private int news;
    private int fitnessHealth;
    private int businessFinance;
    private int devicePushLocation;
    private int entertainment;

    public DeviceNotification() {

    }

    public DeviceNotification(Map<String, Object> dataMap) {
        setContentWithMap(dataMap);
    }

    /**
     * A null map changes nothing. Otherwise all eleven fields are overwritten from their keys.
     */
    public void setContentWithMap(Map<String, Object> dataMap) {
        if (dataMap != null) {
            incomingcall = AndroidUtils.getInt(dataMap, "incomingcall");
            missedcall = AndroidUtils.getInt(dataMap, "missedcall");
            voicemail = AndroidUtils.getInt(dataMap, "voicemail");
            social = AndroidUtils.getInt(dataMap, "social");
            schedule = AndroidUtils.getInt(dataMap, "schedule");
            devicePushEmail = AndroidUtils.getInt(dataMap, "devicepushemail");
            news = AndroidUtils.getInt(dataMap, "news");
            fitnessHealth = AndroidUtils.getInt(dataMap, "fitnesshealth");
            // The key is matched exactly as spelled here, so the map producer must use this same
            // spelling.
            businessFinance = AndroidUtils.getInt(dataMap, "businessfinace");
            devicePushLocation = AndroidUtils.getInt(dataMap, "devicepushlocation");
            entertainment = AndroidUtils.getInt(dataMap, "entertainment");
        }
    }
}
