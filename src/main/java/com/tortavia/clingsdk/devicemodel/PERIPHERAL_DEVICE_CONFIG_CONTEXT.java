/*
 * Plain data holder for peripheral settings: PPG and skin temperature sampling intervals for day
 * and night, the gestures that wake the screen or navigate, the idle-alert period and window,
 * screen-on durations and sleep sensitivity. Every field is public and is set or read directly by
 * callers, and each starts at Java's default of 0 or false until it is assigned. toString renders
 * all seventeen fields as one bracketed log line.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DEVICE_CONFIG_CONTEXT {
    public int PPGDayIntervalMilliSec;
    public int PPGNightIntervalMilliSec;
    public int SkinTempDayIntervalMilliSec;
    public int SkinTempNightIntervalMilliSec;
    public boolean bUIScreenActivateWristFlip;
    public boolean bUIScreenActivatePressHold1s;
    public boolean bUIScreenActivatePressHold3s;

    public boolean bUIScreenTapping;
    public boolean bUINavigationTapping;
    public boolean bUINavigationWristShaking;

    public boolean bReminderOffWeekends;
    public int idleAlertTimeInMinutes;
    public int idleAlertTimeStart;
    public int idleAlertTimeEnd;
    public int screenOnTimeGeneral;
    public int screenOnTimeHeartRate;
    public int sleepSensitivity;

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        // Integer fields use %d and boolean flags use %b, which prints true or false. The labels
        // are fixed text kept apart from the field names, so renaming a field does not change what
        // the logs show.
        stringBuffer.append("[" + String.format("PPGDayIntervalMilliSec: %d, ", PPGDayIntervalMilliSec));
        stringBuffer.append(String.format("PPGNightIntervalMilliSec: %d, ", PPGNightIntervalMilliSec));
        stringBuffer.append(String.format("SkinTempDayIntervalMilliSec: %d, ", SkinTempDayIntervalMilliSec));
        stringBuffer.append(String.format("SkinTempNightIntervalMilliSec: %d, ", SkinTempNightIntervalMilliSec));
        stringBuffer.append(String.format("bUIScreenActivateWristFlip: %b, ", bUIScreenActivateWristFlip));
        stringBuffer.append(String.format("bUIScreenActivatePressHold1s: %b, ", bUIScreenActivatePressHold1s));
        stringBuffer.append(String.format("bUIScreenActivatePressHold3s: %b, ", bUIScreenActivatePressHold3s));

        stringBuffer.append(String.format("bUIScrenTeapping: %b, ", bUIScreenTapping));
        stringBuffer.append(String.format("bUINavigatiTonapping: %b, ", bUINavigationTapping));
        stringBuffer.append(String.format("bUINavigationWristShaking: %b, ", bUINavigationWristShaking));

        stringBuffer.append(String.format("bReminderOffWeekends: %b, ", bReminderOffWeekends));
        stringBuffer.append(String.format("idleAlertTimeInMinutes: %d, ", idleAlertTimeInMinutes));
        stringBuffer.append(String.format("idleAlertTimeStart: %d, ", idleAlertTimeStart));
        stringBuffer.append(String.format("idleAlertTimeEnd: %d, ", idleAlertTimeEnd));
        stringBuffer.append(String.format("screenOnTimeGeneral: %d, ", screenOnTimeGeneral));
        stringBuffer.append(String.format("screenOnTimeHeartRate: %d, ", screenOnTimeHeartRate));
        stringBuffer.append(String.format("sleepSensitivity: %d]", sleepSensitivity));

        return stringBuffer.toString();
    }
}
