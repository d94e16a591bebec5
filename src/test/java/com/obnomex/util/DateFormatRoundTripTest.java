/*
 * Runs each check once per zone in DEVICE_ZONES after making it the JVM default, and expects the
 * same GMT results every time: SimpleGMTDateFormat round trips, DateUtils calendar fields, day
 * start, same-day tests and ten-minute rounding. rememberZone and restoreZone bracket each test
 * because TimeZone.setDefault changes the whole JVM.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The models read server dates with SimpleGMTDateFormat ("yyyy-MM-dd HH:mm:ss" for update
 * stamps, "dd/MM/yy" for release dates, "yyyy_MM_dd" for purchase ids, "yyyy-MM-dd" for access
 * items) and take year and month from DateUtils.getCalendar(). Both must work in GMT, whatever the
 * device time zone is.
 */
public class DateFormatRoundTripTest {

	/**
	 * The offsets range from -8 (Los Angeles in winter) to +14 (Kiritimati), so code that fell
	 * back to the default zone would move some stamps to another day.
	 */
	private static final String[] DEVICE_ZONES = {"Europe/Berlin", "America/Los_Angeles", "Pacific/Kiritimati", "GMT"};

	private TimeZone mDefaultZone;

	@Before
	public void rememberZone() {
		mDefaultZone = TimeZone.getDefault();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(mDefaultZone);
	}

	@Test
	public void parsesAndFormatsInGmt() throws Exception {
		for (String zone : DEVICE_ZONES) {
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			SimpleDateFormat sdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
			assertEquals(zone, 0L, sdf.parse("1970-01-01 00:00:00").getTime());
			for (String s : new String[]{"2024-03-31 23:30:00", "2023-12-31 00:00:00", "2024-10-27 02:30:00"}) {
				assertEquals(zone, s, sdf.format(sdf.parse(s)));
			}
		}
	}

	@Test
	public void releaseDateKeepsItsDay() throws Exception {
		for (String zone : DEVICE_ZONES) {
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			SimpleDateFormat rsdf = new SimpleGMTDateFormat("dd/MM/yy");
			Date release = rsdf.parse("31/03/24");
			assertEquals(zone, "31/03/24", rsdf.format(release));

			// Issue.getYear()/getMonth() read the release date through DateUtils.getCalendar()
			Calendar c = DateUtils.getCalendar();
			c.setTime(release);
			// Midnight GMT on 31 March is still 30 March in Los Angeles, so a calendar in the
			// default zone would fail the day check.
			assertEquals(zone, 2024, c.get(Calendar.YEAR));
			assertEquals(zone, Calendar.MARCH, c.get(Calendar.MONTH));
			assertEquals(zone, 31, c.get(Calendar.DAY_OF_MONTH));

			assertEquals(zone, "2024_03_31", new SimpleGMTDateFormat("yyyy_MM_dd").format(release));
			assertEquals(zone, "2024-03-31", new SimpleGMTDateFormat("yyyy-MM-dd").format(release));
		}
	}

	@Test
	public void dayHelpersWorkInGmt() throws Exception {
		for (String zone : DEVICE_ZONES) {
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			SimpleDateFormat sdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
			Date late = sdf.parse("2024-03-31 23:30:00");
			Date early = sdf.parse("2024-03-31 00:10:00");
			Date nextDay = sdf.parse("2024-04-01 00:00:00");

			// 23:30 GMT is already 01:30 on 1 April in Berlin, so a day start taken in local time
			// would come out as 2024-03-31 22:00:00 GMT.
			assertEquals(zone, "2024-03-31 00:00:00", sdf.format(DateUtils.normalizeToDayStart(late)));
			Calendar c = DateUtils.getCalendar();
			c.setTime(late);
			DateUtils.normalizeToDayStart(c);
			assertEquals(zone, "2024-03-31 00:00:00", sdf.format(c.getTime()));

			// In Kiritimati, 00:10 and 23:30 GMT fall on 31 March and 1 April local time, so only
			// a GMT comparison calls them the same day.
			assertTrue(zone, DateUtils.isSameDay(early, late));
			assertFalse(zone, DateUtils.isSameDay(late, nextDay));

			// Rounds down to the last whole ten minutes and drops the seconds; a time already on
			// the mark stays unchanged.
			assertEquals(zone, "2024-03-31 12:30:00", sdf.format(DateUtils.getLastRound10minutesDate(sdf.parse("2024-03-31 12:37:45"))));
			assertEquals(zone, "2024-03-31 12:40:00", sdf.format(DateUtils.getLastRound10minutesDate(sdf.parse("2024-03-31 12:40:00"))));
		}
	}
}
