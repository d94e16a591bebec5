package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar helpers working in GMT, the time zone of {@link SimpleGMTDateFormat}: a date parsed with it
 * yields the same year, month and day from {@link #getCalendar()}.
 */
public final class DateUtils {

	private static final long TEN_MINUTES_MS = 10L * 60L * 1000L;

	private DateUtils() {
	}

	/**
	 * @return a new calendar in GMT, set to now
	 */
	public static Calendar getCalendar() {
		return getCalendar(false);
	}

	/**
	 * @param localTimeZone true for the device time zone (e.g. for DatePicker limits), false for GMT
	 * @return a new calendar, set to now
	 */
	public static Calendar getCalendar(boolean localTimeZone) {
		TimeZone tz = localTimeZone ? TimeZone.getDefault() : SimpleGMTDateFormat.GMT;
		return new GregorianCalendar(tz, Locale.GERMANY);
	}

	/**
	 * @return midnight (GMT) of the day of d
	 */
	public static Date normalizeToDayStart(Date d) {
		Calendar c = getCalendar();
		c.setTime(d);
		normalizeToDayStart(c);
		return c.getTime();
	}

	/**
	 * Sets the time fields of c to the start of its day.
	 */
	public static void normalizeToDayStart(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * @return true when both dates fall on the same day (GMT); false when either is null
	 */
	public static boolean isSameDay(Date a, Date b) {
		if (a == null || b == null) return false;
		Calendar ca = getCalendar();
		ca.setTime(a);
		Calendar cb = getCalendar();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * @return d rounded down to a full 10 minutes (seconds and milliseconds cleared)
	 */
	public static Date getLastRound10minutesDate(Date d) {
		long t = d.getTime();
		long rest = t % TEN_MINUTES_MS;
		if (rest < 0) rest += TEN_MINUTES_MS;
		return new Date(t - rest);
	}
}
