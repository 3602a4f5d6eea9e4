/*
 * Plain data holder for one streaming sample from a peripheral, stamped with an epoch value: skin
 * temperature, walking and running counts, distance, calories, sleep time and state, heart rate,
 * activity fields, skin contact, UV and a state field. The fields are public and filled by
 * callers, and toString formats them for logging.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_STREAMING_DATA {
    public long	epoch;
    public double	skinTemperature;
    public static final int SKINTEMP_MIN=20;
    public static final int SKINTEMP_MAX=43;
    public int	walking;
    public int	running;
    public double	distance;
    public double	calories;
    public int	sleepSeconds;
    public int	sleepState;
    public int	heartRate;
    public int	activity_data;
    public int	acttype;
    public int	skinTouch;
    public int	uv;
    public int	newstate;

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[" + String.format("epoch:%d, ", epoch));
        // Doubles are rounded only for display. %.1f turns a skinTemperature of 36.25 into 36.3,
        // and %.3f keeps three decimals for calories and distance. With no Locale given, the
        // default locale applies, so on some devices the decimal separator is a comma.
        stringBuffer.append(String.format("skinTemperature:%.1f, ", skinTemperature));
        stringBuffer.append(String.format("walking:%d, ", walking));
        stringBuffer.append(String.format("running:%d, ", running));
        stringBuffer.append(String.format("calories:%.3f, ", calories));
        stringBuffer.append(String.format("distance:%.3f, ", distance));
        stringBuffer.append(String.format("sleepSeconds:%d, ", sleepSeconds));
        stringBuffer.append(String.format("sleepState:%d, ", sleepState));
        stringBuffer.append(String.format("heartRate:%d, ", heartRate));
        stringBuffer.append(String.format("skinTouch:%d, ", skinTouch));
        stringBuffer.append(String.format("act_data:%d, ", activity_data));
        stringBuffer.append(String.format("acttype:%d, ", acttype));
        stringBuffer.append(String.format("uv:%d, ", uv));
        stringBuffer.append(String.format("newstate:%d]", newstate));
        return stringBuffer.toString();

    }
}
