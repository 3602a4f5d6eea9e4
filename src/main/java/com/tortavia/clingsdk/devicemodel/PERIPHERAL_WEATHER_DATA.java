/*
 * Plain data holder for one day's weather entry: month, day, a weather type code, and low and high
 * temperatures, all public ints. toString prints them as one bracketed log line.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_WEATHER_DATA {
    public int month;
    public int day;
    public int type;
    public int temperature_low;
    public int temperature_high;

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(String.format("[month: %d, ", month));
        stringBuffer.append(String.format("day: %d, ", day));
        stringBuffer.append(String.format("type: %d, ", type));
        stringBuffer.append(String.format("temperature_low: %d, ", temperature_low));
        stringBuffer.append(String.format("temperature_high: %d]", temperature_high));
        return stringBuffer.toString();
    }

}
