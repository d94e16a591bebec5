package com.obnomex.util.dateorder;

import java.util.Comparator;

/**
 * Orders by timestamp, then by order index; each in the direction given to the constructor.
 */
public class DateOrderedComparator implements Comparator<DateOrdered> {

	private final boolean mTimeAscending;
	private final boolean mOrderIdxAscending;

	public DateOrderedComparator(boolean timeAscending, boolean orderIdxAscending) {
		mTimeAscending = timeAscending;
		mOrderIdxAscending = orderIdxAscending;
	}

	@Override
	public int compare(DateOrdered a, DateOrdered b) {
		int res = Long.compare(a.getTimestampMillis(), b.getTimestampMillis());
		if (res != 0) return mTimeAscending ? res : -res;
		res = Integer.compare(a.getOrderIdx(), b.getOrderIdx());
		return mOrderIdxAscending ? res : -res;
	}
}
