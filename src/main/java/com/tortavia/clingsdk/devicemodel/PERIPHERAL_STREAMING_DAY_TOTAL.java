/*
 * Plain data holder for a running day total streamed from a peripheral: epoch, skin temperature,
 * steps, distance, calories, sleep seconds, heart rate, skin contact, UV and activity type.
 * toString gives a bracketed log line in which doubles are rounded to one or three decimals in the
 * default locale.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_STREAMING_DAY_TOTAL {
    public long	epoch;
    public double	skinTemperature;
    public int	steps;
    public double	distance;
    public double	calories;
    public int	sleepSeconds;
    public int	heartRate;
    public int	skinTouch;
    public int	uv;
    public int	acttype;

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[" + String.format("epoch: %d, ", epoch));
        stringBuffer.append(String.format("skinTemperature: %.1f, ", skinTemperature));
        stringBuffer.append(String.format("steps: %d, ", steps));
        stringBuffer.append(String.format("calories: %.3f, ", calories));
        stringBuffer.append(String.format("distance: %.3f, ", distance));
        stringBuffer.append(String.format("sleepSeconds: %d, ", sleepSeconds));
        stringBuffer.append(String.format("heartRate: %d, ", heartRate));
        stringBuffer.append(String.format("skinTouch: %d, ", skinTouch));
        stringBuffer.append(String.format("uv: %d]", uv));
        return stringBuffer.toString();
    }
}
