package com.obnomex.util.dateorder;

/**
 * An item that can be placed in a {@link DateOrderTree}.
 */
public interface DateOrdered {

	int getYear();

	/**
	 * @return the zero-based month (as Calendar.MONTH)
	 */
	int getMonth();

	/**
	 * @return the order of items with the same timestamp
	 */
	int getOrderIdx();

	long getTimestampMillis();
}
