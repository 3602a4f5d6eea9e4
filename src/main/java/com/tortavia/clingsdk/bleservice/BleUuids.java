/*
 * Builds the full 128-bit UUID strings for the FFE0 service and its read, write and notify
 * characteristics by placing 16-bit short ids into the Bluetooth base UUID. It also keeps a
 * private map of readable labels for them. Every derived string is computed once, at class
 * initialization, from the CHAR_ short ids.
 */
package com.tortavia.clingsdk.bleservice;

import java.util.HashMap;

public class BleUuids {

    /**
     * The short id is inserted as given, case included: "FFE0" gives
     * "0000FFE0-0000-1000-8000-00805f9b34fb", upper-case in the first group only.
     */
    public static String toFullUuid(String shortUuid) {
        return String.format("0000%s-0000-1000-8000-00805f9b34fb", shortUuid);
    }

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), which is written to turn
     * notifications or indications on for a characteristic.
     */
    public static String CLIENT_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

	// FFE1--FFE4 and FFE5--FFE8, will be used for input and output

    public static String CHAR_FFE1 = "FFE1";
    public static String CHAR_FFE2 = "FFE2";
    public static String CHAR_FFE3 = "FFE3";
    public static String CHAR_FFE4 = "FFE4";
    public static String CHAR_FFE5 = "FFE5";
    public static String CHAR_FFE6 = "FFE6";
    public static String CHAR_FFE7 = "FFE7";
    public static String CHAR_FFE8 = "FFE8";
    public static String CHAR_FFE9 = "FFE9";
    
    public static String SERVICE_FFE0 = toFullUuid("FFE0");
    public static String SERVICE_GENERIC_ACCESS = toFullUuid("1800");
    public static String SERVICE_GENERIC_ATTRIBUTE = toFullUuid("1801");
	
    /**
     * These are computed from the CHAR_ values during class initialization, so reassigning a CHAR_
     * field later does not change them.
     */
    public static String READ0_UUID = toFullUuid(CHAR_FFE1);
    public static String READ1_UUID = toFullUuid(CHAR_FFE2);
    public static String READ2_UUID = toFullUuid(CHAR_FFE3);
    public static String READ3_UUID = toFullUuid(CHAR_FFE4);
	
    public static String WRITE0_UUID = toFullUuid(CHAR_FFE5);
    public static String WRITE1_UUID = toFullUuid(CHAR_FFE6);
    public static String WRITE2_UUID = toFullUuid(CHAR_FFE7);
    public static String WRITE3_UUID = toFullUuid(CHAR_FFE8);
	
    public static String NOTIFY_UUID = toFullUuid(CHAR_FFE9);

    /**
     * Keys are full UUIDs. The static block below runs after the field initializers above it, so
     * every key is already computed when it is put.
     */
    private static HashMap<String, String> UUID_NAMES = new HashMap<String, String>();

    static {
        UUID_NAMES.put(SERVICE_FFE0, "Cling Watch Service");
		
        UUID_NAMES.put(READ0_UUID, "read0");
        UUID_NAMES.put(READ1_UUID, "read1");
        UUID_NAMES.put(READ2_UUID, "read2");
        UUID_NAMES.put(READ3_UUID, "read3");
		
        UUID_NAMES.put(WRITE0_UUID, "write0");
        UUID_NAMES.put(WRITE1_UUID, "write1");
        UUID_NAMES.put(WRITE2_UUID, "write2");
        UUID_NAMES.put(WRITE3_UUID, "write3");
		
        UUID_NAMES.put(NOTIFY_UUID,  "notify char");
    }
}
