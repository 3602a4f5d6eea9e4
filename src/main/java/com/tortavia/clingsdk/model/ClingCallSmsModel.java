package com.tortavia.clingsdk.model;

/**
 * The latest phone call or SMS to be shown on the band. mnType is 1 for an incoming call, 2 for a
 * missed call and 4 for an SMS.
 */
public class ClingCallSmsModel {
    public static final String STRING_PHONE_STATE_INCOMING_CALL = "Incoming call";
    public static final String STRING_PHONE_STATE_MISSED_CALL = "Missed call";

    public int mnType;
    public String mstrNameOrPhoneNo;
    public String mstrText;
}
