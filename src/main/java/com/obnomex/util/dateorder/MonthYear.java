package com.obnomex.util.dateorder;

/**
 * A month (zero-based, as Calendar.MONTH) of a year; later months compare higher.
 */
public class MonthYear implements Comparable<MonthYear> {

	private final int mMonth;
	private final int mYear;

	public MonthYear(int month, int year) {
		mMonth = month;
		mYear = year;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getYear() {
		return mYear;
	}

	@Override
	public int compareTo(MonthYear o) {
		if (mYear != o.mYear) return mYear < o.mYear ? -1 : 1;
		if (mMonth != o.mMonth) return mMonth < o.mMonth ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MonthYear)) return false;
		return compareTo((MonthYear) o) == 0;
	}

	@Override
	public int hashCode() {
		return mYear * 12 + mMonth;
	}
}
