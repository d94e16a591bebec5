/*
 * Splits a time span into back-to-back subscription periods of a fixed number of days.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One renewal period of an auto-renewing subscription.
 */
public class AutoAboPeriod {

	public final Date start;
	public final Date end;

	public AutoAboPeriod(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Consecutive periods of the given length, the first starting at from, up to and including the
	 * period that contains to. There is always at least the first period; none when days is not
	 * positive.
	 */
	public static List<AutoAboPeriod> calcPeriods(Date from, Date to, int days) {
		List<AutoAboPeriod> periods = new ArrayList<AutoAboPeriod>();
		// Null dates also give an empty list.
		if (from == null || to == null || days <= 0) {
			return periods;
		}
		Calendar c = DateUtils.getCalendar();
		c.setTime(from);
		Date start = from;
		// The do-while yields one period even when to is not after from. Example with days 7, from
		// day 0, to day 20: periods 0 to 7, 7 to 14 and 14 to 21, then the loop stops because day
		// 21 is not before day 20.
		do {
			c.add(Calendar.DAY_OF_YEAR, days);
			Date end = c.getTime();
			periods.add(new AutoAboPeriod(start, end));
			start = end;
		} while (start.before(to));
		return periods;
	}
}
