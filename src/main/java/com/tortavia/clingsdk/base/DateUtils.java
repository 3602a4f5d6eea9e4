package com.tortavia.clingsdk.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static date helpers. Day boundaries and clock fields come from the default time zone, and every
 * formatter is pinned to Locale.US so digits stay ASCII.
 */
public abstract class DateUtils {

	private static String logTag = DateUtils.class.getSimpleName();
	/**
	 * Constructor of utility class.
	 */
	protected DateUtils () {}
	
	/**
	 * Get the age from its 'birthday'
	 * @param s the string of birthday, parsed with pattern yyyy-mm-dd
	 * @return the current year minus the birth year
	 */
	public static int getYearsSince (String s) {
		// The current year comes from the default Calendar. Only the year fields are subtracted,
		// so the result ignores whether the birthday has passed this year.
		Calendar cal1 = Calendar.getInstance();
		int nowYear = cal1.get(Calendar.YEAR);
		Date date = parseDate(s, new SimpleDateFormat("yyyy-mm-dd", Locale.US));
		if (date == null) {
			return 0;	// a birthday that does not parse gives no age
		}
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date);
		int birthYear = cal2.get(Calendar.YEAR);
		return nowYear - birthYear;
	}

	public static long getCurrentMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Format an 'epoch seconds' to "yyyy/MM/dd", epoch is in seconds
	 * @param epochSeconds the epoch seconds to be formatted
	 * @return the date text
	 */
	public static String formatDate (long epochSeconds) {
		// Seconds become milliseconds here. For example, 86400 becomes 86400000, which is
		// 1970/01/02 in UTC.
		return formatDateWith(new Date(epochSeconds * 1000), new SimpleDateFormat("yyyy/MM/dd", Locale.US));
	}

	/**
	 * Format a date to a human readable format
	 * @param date the date to be formatted
	 * @param f the format specifier
	 * @return the date text
	 */
	public static String formatDateWith (Date date, SimpleDateFormat f) {
		return f.format(new Date(date.getTime()));
	}

    public static String formatDateWithZone (Date date, SimpleDateFormat f, TimeZone tz) {
        f.setTimeZone(tz);
        return f.format(new Date(date.getTime()));
    }


	/**
	 * Parse a text date with the given format
	 * @param t_date the text date
	 * @param f the format specifier
	 * @return the date otherwise null if parsing fails
	 */
	public static Date parseDate (String t_date, SimpleDateFormat f) {
		try {
			return f.parse(t_date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Both times are truncated to local midnight first. Two instants on the same local calendar
	 * day compare equal even if they are up to 86399 seconds apart.
	 */
	public static boolean isSameDay(long t1, long t2) {
		return getDayStartSeconds(t1) == getDayStartSeconds(t2);
	}
	
	/**
	 * Gets the current seconds since epoch.
	 * @return the current seconds (unix epoch seconds)
	 */
	public static long getCurrentSeconds () {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Format the given epoch seconds as the date time string "yyyy/MM/dd HH:mm"
	 * @param epochSeconds the epoch seconds to be formatted
	 * @return the date time text
	 */
	public static String formatDateTime (long epochSeconds) {
		return formatDateWith(new Date(epochSeconds * 1000), new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US));
	}
	
	/**
	 * Return the begin seconds of today.
	 * @return epoch seconds of "00:00:00" today
	 */
	public static long getTodayStartSeconds () {
		return getDayStartSeconds(getCurrentSeconds());
	}
	
	/**
	 * Format the epoch seconds to "HH:mm" form
	 * @param epochSeconds the epoch seconds to be formatted
	 * @return the time text
	 */
	public static String formatTime (long epochSeconds) {
		return formatDateWith(new Date(epochSeconds * 1000), new SimpleDateFormat("HH:mm", Locale.US));
	}
	
	/**
	 * Return the daylight saving seconds of the default time zone.
	 * @return the zone's DST savings in seconds while daylight saving is in effect, 0 otherwise
	 */
	public static int getDaylightSavingSeconds () {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(DateUtils.getCurrentMillis());
		TimeZone dstZone;
		int dstSeconds = 0;
		
		dstZone = calendar.getTimeZone(); 
		Date date = new Date(); 
		if (dstZone.inDaylightTime(date)) {			
			dstSeconds = dstZone.getDSTSavings() / 1000;
			ClingLog.logDebugInfo(logTag, "daylight saving %d", dstSeconds);
		} else {
			ClingLog.logDebugInfo(logTag, "NOT daylight saving %d", dstSeconds);
		}
		
		return dstSeconds;
	}
	
	/**
	 * Format duration in seconds to time string in form of "hh:mm'ss" 
	 * @param durationSeconds the time in seconds to be formatted
	 * @return the time text
	 */
	public static String formatDuration (long durationSeconds) {
		// Worked example: 3725 gives hours=1, minutes=(3725-3600)/60=2, seconds=5, printed as
		// 01:02'05". Below one hour the hours field is dropped, so 125 prints as 02'05".
		long hours = durationSeconds / 3600;
		long minutes = (durationSeconds - (hours * 3600)) / 60;
		long seconds = durationSeconds % 60;
		String str;
		if (hours > 0) {
			str = String.format(Locale.US, "%02d:%02d'%02d\"",  
					hours, minutes, seconds);
		} else {
			str = String.format(Locale.US, "%02d'%02d\"",  
					minutes, seconds);
		}
		return str;
	}
	
	/**
	 * Format seconds to time string in form of "HH:mm" 
	 * @param epochSeconds the time in seconds to be formatted
	 * @return the time text
	 */
	public static String formatHourMinute (long epochSeconds) {
		// Fields come from the default-zone Calendar, so the result is local wall-clock time in
		// the 00..23 hour range.
		Date date = new Date(epochSeconds * 1000);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// 24 hour clock as precondition
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}
	
	/**
	 * Get the day start time for given time.
	 * @param seconds one time of the day to be queried
	 * @return seconds of "00:00" of the day
	 */
	public static long getDayStartSeconds (long seconds) {
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(new Date(seconds * 1000));
		rightNow.set(Calendar.HOUR_OF_DAY, 0);
		rightNow.set(Calendar.MINUTE, 0);
		rightNow.set(Calendar.SECOND, 0);
		return rightNow.getTime().getTime() / 1000;
	}
}
