/*
 * Plain data holder for one day's activity summary from a peripheral: sleep time by stage,
 * wake-ups, heart rate, skin temperature, steps, activity type, UV, distance and calories, all
 * public ints that callers fill and read directly. Its only behaviour is toString, which builds a
 * bracketed, comma-separated label: value line for logging.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT {

    public int   sleepLightSeconds;
    public int   sleepSoundSeconds;
    public int   sleepRemSeconds;
    public int   wakeUpTimes;
    public int   heartRate;
    public int   skinTempeature;
    public int   steps;
    public int   acttype;
    public int   uv;
    public int   distance;
    public int   caloriesActive;
    public int   caloriesIdle;

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        // The opening bracket is joined to the first entry and the closing bracket to the last, so
        // any entry that is added or moved must keep that pairing or the brackets will not
        // balance.
        stringBuffer.append(  "[" + String.format("sleepLightSeconds: %d, ", sleepLightSeconds));
        stringBuffer.append(String.format("sleepSoundSeconds: %d, ", sleepSoundSeconds));
        stringBuffer.append(String.format("sleepRemSeconds: %d, ", sleepRemSeconds));
        stringBuffer.append(String.format("wakeUpTimes: %d, ", wakeUpTimes));

        stringBuffer.append(String.format("heartRate: %d, ", heartRate));
        stringBuffer.append(String.format("skinTempeature: %d, ", skinTempeature));
        stringBuffer.append(String.format("steps: %d, ", steps));
        stringBuffer.append(String.format("distance: %d, ", distance));
        stringBuffer.append(String.format("caloriesActive: %d, ", caloriesActive));
        stringBuffer.append(String.format("caloriesIdle: %d]", caloriesIdle));
        return stringBuffer.toString();
    }
}
