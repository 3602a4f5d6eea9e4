/*
 * Holds one minute of band readings as public fields, filled either one by one after the empty
 * constructor or all at once by the thirteen-argument constructor, whose parameters follow the
 * field order.
 */
package com.tortavia.clingsdk.model;

import java.util.Locale;

/**
 * One minute of activity recorded by the band. minuteTimeStamp is in epoch seconds.
 */
public class MinuteData {
    public long minuteTimeStamp;
    public int wSteps;
    public int rSteps;
    public int distance;
    public int sleepSecond;
    public int sleepState;
    public int calories;
    public double skinTemperature;
    public int heartRate;
    public int isWear;
    public int skin_touch;
    public int acttype;
    public int uv;

    public MinuteData() {
    }

    public MinuteData(long minuteTimeStamp, int wSteps, int rSteps, int distance, int sleepSecond,
                      int sleepState, int calories, double skinTemperature, int heartRate, int isWear,
                      int skin_touch, int acttype, int uv) {
        this.minuteTimeStamp = minuteTimeStamp;
        this.wSteps = wSteps;
        this.rSteps = rSteps;
        this.distance = distance;
        this.sleepSecond = sleepSecond;
        this.sleepState = sleepState;
        this.calories = calories;
        this.skinTemperature = skinTemperature;
        this.heartRate = heartRate;
        this.isWear = isWear;
        this.skin_touch = skin_touch;
        this.acttype = acttype;
        this.uv = uv;
    }

    public long getMinuteTimeStamp() {
        return minuteTimeStamp;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point fixed whatever the device locale. skinTemperature is
        // rounded to one decimal, so 33.46 prints as 33.5, and every other field prints as an
        // integer in declaration order.
        return String.format(Locale.US,
                "[time:%d, wSteps:%d, rSteps:%d, distance:%d, sleepSecond:%d, sleepState:%d, calories:%d, skinTemperature:%.1f, heartRate:%d, isWear:%d, skin_touch:%d, acttype:%d, uv:%d]",
                minuteTimeStamp, wSteps, rSteps, distance, sleepSecond, sleepState, calories,
                skinTemperature, heartRate, isWear, skin_touch, acttype, uv);
    }
}
