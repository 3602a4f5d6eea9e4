/*
 * Package-private contract a caller implements: two per-sample hooks that take a MinuteData, and
 * handleSegment, which receives a span as start and end timestamps plus hours and minutes.
 */
package com.tortavia.clingsdk.base;

import com.tortavia.clingsdk.model.MinuteData;

//std protocol for this segment iterator
    interface MinuteDataCallback {
        boolean accepts(MinuteData m);
        int getValue(MinuteData m);
        public void handleSegment(long startTime,
                                  long endTime,
                                  int startHour,
                                  int startMinute,
                                  int endHour,
                                  int endMinute);
    }
