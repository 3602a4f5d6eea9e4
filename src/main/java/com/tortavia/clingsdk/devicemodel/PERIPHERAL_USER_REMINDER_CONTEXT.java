/*
 * Reminder or alarm entry for a peripheral, identified by time of day and name. Ordering, equality
 * and hashing all use minutes since midnight plus the name. Sorted collections therefore list
 * reminders by time, with the name breaking ties, and hash-based sets treat two entries with the
 * same time and name as one whatever their repeat and o'clock flags. New instances repeat daily by
 * default.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_USER_REMINDER_CONTEXT implements Comparable<Object> {
    public int hour;
    public int minute;
    public String name;
    public boolean bRepeatDaily;
    public boolean isOclockAlarm;
    {
        bRepeatDaily = true;
    }

    public int compareTo(Object otherObject) {
        PERIPHERAL_USER_REMINDER_CONTEXT otherReminder  = (PERIPHERAL_USER_REMINDER_CONTEXT) otherObject;

        // The time is folded into one number: 07:30 gives 7*60+30 = 450, so it sorts before 08:00,
        // which gives 480.
        int minutesThis = hour * 60 + minute;
        int minutesOther = otherReminder.hour * 60 + otherReminder.minute;

        if (minutesThis > minutesOther) return 1;
        else if (minutesThis < minutesOther) return -1;
        else return this.name.compareTo(otherReminder.name);
    }

    /**
     * name must be non-null on both objects here, in compareTo and in hashCode, because each calls
     * a method on it.
     */
    public boolean equals(Object otherObject) {
        PERIPHERAL_USER_REMINDER_CONTEXT otherReminder  = (PERIPHERAL_USER_REMINDER_CONTEXT) otherObject;
        if (otherReminder.hour == hour && otherReminder.minute == minute && otherReminder.name.equals(name)) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        int minutesThis = hour * 60 + minute;
        // The hash is the product of minutes and the name's hash, so any reminder at 00:00 hashes
        // to 0. This still agrees with equals, because equal reminders share both factors.
        int hcThis = name.hashCode();
        return minutesThis * hcThis;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(String.format("hour:%d,", hour));
        stringBuffer.append(String.format("minute:%d,", minute));
        stringBuffer.append(String.format("name:%s,", name));
        stringBuffer.append(String.format("bRepeatDaily:%b,", bRepeatDaily));
        stringBuffer.append(String.format("isOclockAlarm:%b", isOclockAlarm));
        return stringBuffer.toString();
    }
}
