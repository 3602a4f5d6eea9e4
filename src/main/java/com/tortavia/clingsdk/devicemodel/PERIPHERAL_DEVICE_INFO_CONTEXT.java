/*
 * Describes a connected peripheral: its version strings, id, model number and MAC bytes, plus
 * counters for battery, memory, files, bonding and resets. setDevInfo copies one instance's
 * strings and counters into another, and toString prints them as one bracketed log line.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DEVICE_INFO_CONTEXT {

    public String	touchVersion;
    public String	softwareVersion;
    public String	radioVersion;
    public String	clingId;
    public String	modelNumber;
    public byte[]	mac;

    public int      valid_mac;
    public int		batteryLevel;
    public int		memoryAvailable;
    public int		fileAvailable;
    public int		bondUserID;
    public int		bondEpoch;
    public int		resetCount;

    {
        // The instance initializer runs before any constructor body, so every new object starts
        // with these counters at 0 before a caller fills them.
        batteryLevel = 0;
        memoryAvailable = 0;
        fileAvailable = 0;

        bondUserID = 0;
        bondEpoch = 0;
        resetCount = 0;
    }
    public PERIPHERAL_DEVICE_INFO_CONTEXT() {

    }

    /**
     * Copies each version and id string into a new String and copies the six counters by value.
     * new String throws NullPointerException if any of the five source strings is null, so the
     * source must have all of them set.
     */
    public void setDevInfo(PERIPHERAL_DEVICE_INFO_CONTEXT device_info) {
        touchVersion = new String(device_info.touchVersion);
        softwareVersion = new String(device_info.softwareVersion);
        radioVersion = new String(device_info.radioVersion);
        clingId = new String(device_info.clingId);
        modelNumber = new String(device_info.modelNumber);
        batteryLevel = device_info.batteryLevel;
        memoryAvailable = device_info.memoryAvailable;
        fileAvailable = device_info.fileAvailable;
        bondUserID = device_info.bondUserID;
        bondEpoch = device_info.bondEpoch;
        resetCount = device_info.resetCount;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        // %s prints a null string field as the text null rather than failing, so toString works on
        // a partly filled object.
        stringBuffer.append(  "[" + String.format("touchVersion: %s, ", touchVersion));
        stringBuffer.append(String.format("softwareVersion: %s, ", softwareVersion));
        stringBuffer.append(String.format("radioVersion: %s, ", radioVersion));
        stringBuffer.append(String.format("clingId: %s, ", clingId));
        stringBuffer.append(String.format("modelNumber: %s, ", modelNumber));
        stringBuffer.append(String.format("batteryLevel: %d, ", batteryLevel));
        stringBuffer.append(String.format("memoryAvailable: %d, ", memoryAvailable));
        stringBuffer.append(String.format("fileAvailable: %d, ", fileAvailable));
        stringBuffer.append(String.format("bondUserID: %d, ", bondUserID));
        stringBuffer.append(String.format("bondEpoch: %d, ", bondEpoch));
        stringBuffer.append(String.format("resetCount: %d]", resetCount));
        return stringBuffer.toString();
    }
}
