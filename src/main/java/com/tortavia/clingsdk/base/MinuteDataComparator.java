package com.tortavia.clingsdk.base;

import com.tortavia.clingsdk.model.MinuteData;

import java.util.Comparator;

/**
 * Orders MinuteData by minuteTimeStamp. Non-MinuteData arguments throw ClassCastException.
 */
public class MinuteDataComparator implements Comparator {

    /* Compares by minuteTimeStamp
     *It's for sorting DataModels
     *
     *return 1: o1>o2
     * 0  : o1==o2
     * -1 : o1<o2
     *          */
    public int compareTimeStamps(MinuteData o1, MinuteData o2){
        return Long.compare(o1.minuteTimeStamp, o2.minuteTimeStamp);
    }

    @Override
    public int compare(Object oo1, Object oo2){
        return compareTimeStamps((MinuteData)oo1, (MinuteData)oo2);
    }
}
