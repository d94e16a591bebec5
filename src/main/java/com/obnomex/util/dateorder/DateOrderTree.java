/*
 * Groups DateOrdered items into nodes kept in one sorted list: an ALL node holding every item, one
 * node per year and one per year and month. add puts each item into the ALL node, its year node
 * and its month node, creating missing nodes in order, and records the year and month in separate
 * sorted lists. The constructor adds the ALL node first, and since it has the largest year it is
 * never displaced from index 0. Nodes run newest first, with each year ahead of its months: ALL,
 * year Y, December of Y, March of Y, year Y-1, and so on.
 */
package com.obnomex.util.dateorder;

import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class DateOrderTree<T extends DateOrdered> {

	public enum NODE_TYPE {
		YEAR, YEAR_MONTH, ALL
	}

	public class DateOrderTreeNode implements
			Comparable<DateOrderTreeNode> {

		protected NODE_TYPE mType;
		protected List<T> mItems = new LinkedList<T>();
		/**
		 * Year and month default to MAX_VALUE; ALL keeps both and a YEAR node keeps the month,
		 * which drives the ordering in compareTo.
		 */
		protected int mYear = Integer.MAX_VALUE;
		protected int mMonth = Integer.MAX_VALUE;
		protected Date mDate;

		/**
		 * Represents a YEAR_MONTH node
		 */
		public DateOrderTreeNode(int year, int month) {
			mType = NODE_TYPE.YEAR_MONTH;
			mYear = year;
			mMonth = month;
			// Clearing the shared calendar zeroes the unset fields such as seconds and
			// milliseconds; month is a Calendar month, 0 for January.
			mCalendar.clear();
			mCalendar.set(year, month, 1, 0, 0);
			mDate = new Date(mCalendar.getTimeInMillis());
		}

		public DateOrderTreeNode() {
			mType = NODE_TYPE.ALL;
		}

		/**
		 * Represents a YEAR node
		 */
		public DateOrderTreeNode(int year) {
			mType = NODE_TYPE.YEAR;
			mYear = year;
			mCalendar.clear();
			mCalendar.set(year, 0, 1, 0, 0);
			mDate = new Date(mCalendar.getTimeInMillis());
		}

		/**
		 * Inserts before the first item the comparator ranks after the new one, so items stay
		 * sorted and equal items keep insertion order.
		 */
		protected void add(T item) {
			for (int i = 0; i < mItems.size(); i++) {
				if (mDateOrderedComp.compare(mItems.get(i), item) > 0) {
					mItems.add(i, item);
					return;
				}
			}
			mItems.add(item);
		}

		@Override
		public int compareTo(DateOrderTreeNode arg0) {
			if (mYear > arg0.mYear) {
				return -1;
			} else if (mYear < arg0.mYear) {
				return 1;
			}
			if (mMonth > arg0.mMonth) {
				return -1;
			} else if (mMonth < arg0.mMonth) {
				return 1;
			}
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof DateOrderTree.DateOrderTreeNode) {
				return isSame((DateOrderTreeNode) o);
			}
			return false;
		}

		/**
		 * Format output for YEAR, YEAR_MONTH nodes only, all other types will
		 * return an empty text
		 */
		public String formatToString() {
			// ALL gives an empty string, and YEAR_MONTH gives the month name without the year.
			return formatToString("", false);
		}

		/**
		 * Format output for YEAR, YEAR_MONTH nodes only, all other types will
		 * return the default text
		 */
		public String formatToString(String defaultText) {
			switch (mType) {
			case YEAR:
				return Integer.toString(mYear);
			case YEAR_MONTH:
				return android.text.format.DateUtils.getMonthString(mMonth,
						android.text.format.DateUtils.LENGTH_LONG);
			default:
				return defaultText;
			}
		}

		/**
		 * Format output for YEAR, YEAR_MONTH nodes only, all other types will
		 * return the default text
		 */
		public String formatToString(String defaultText, boolean withYear) {
			switch (mType) {
			case YEAR:
				return Integer.toString(mYear);
			case YEAR_MONTH:
				return android.text.format.DateUtils.getMonthString(mMonth,
						android.text.format.DateUtils.LENGTH_LONG)
						+ (withYear ? (" " + Integer.toString(mYear)) : "");
			default:
				return defaultText;
			}
		}

		public Date getDate() {
			return mDate;
		}

		public List<T> getItems() {
			return mItems;
		}

		public int getMonth() {
			return mMonth;
		}

		public NODE_TYPE getType() {
			return mType;
		}

		public int getYear() {
			return mYear;
		}

		public boolean isSame(DateOrderTreeNode node) {
			return mType == node.mType && mYear == node.mYear
					&& mMonth == node.mMonth;
		}

	}

	/**
	 * Shared by the node constructors to compute each node's start date.
	 */
	private Calendar mCalendar = DateUtils.getCalendar();

	private List<DateOrderTreeNode> mNodes = new LinkedList<>();

	private DateOrderedComparator mDateOrderedComp = new DateOrderedComparator(
			false, true);

	private List<Integer> mYears = new ArrayList<>();
	private List<MonthYear> mMonthYears = new ArrayList<>();

	public DateOrderTree() {
		mNodes.add(new DateOrderTreeNode());
	}

	public DateOrderTree(List<T> items) {
		this();
		for (int i = 0; i < items.size(); i++) {
			add(items.get(i));
		}
	}

	/**
	 * Also creates empty year and month nodes for every month from January of forceDateFrom up to,
	 * but not including, the current month. If it is now March and forceDateFrom is last year, 14
	 * months are filled: the twelve of last year plus January and February.
	 */
	public DateOrderTree(List<T> items, int forceDateFrom) {
		this();
		for (int i = 0; i < items.size(); i++) {
			add(items.get(i));
		}
		// start at January 1st of the given year
		Calendar forceDate = new GregorianCalendar();
		forceDate.set(forceDateFrom, 0, 1);
		Calendar now = new GregorianCalendar();
		while (forceDate.get(Calendar.YEAR) != now.get(Calendar.YEAR)
				|| forceDate.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {
			// chk if the node for the force date is there, if not add it
			DateOrderTreeNode node = getNode(forceDate.get(Calendar.YEAR), true);
			node = getNode(forceDate.get(Calendar.YEAR),
					forceDate.get(Calendar.MONTH), true);

			addYear(forceDate.get(Calendar.YEAR));
			addMonthYear(forceDate.get(Calendar.MONTH),
					forceDate.get(Calendar.YEAR));

			forceDate.add(Calendar.MONTH, 1);
		}
	}

	public void add(T item) {

		mNodes.get(0).add(item);

		DateOrderTreeNode node = getNode(item.getYear(), true);
		node.add(item);

		node = getNode(item.getYear(), item.getMonth(), true);
		node.add(item);

		addYear(item.getYear());
		addMonthYear(item.getMonth(), item.getYear());
	}

	/**
	 * Keeps mMonthYears free of duplicates: the new entry goes before the first one that compares
	 * below it, and an equal entry ends the call without inserting.
	 */
	protected void addMonthYear(int month, int year) {
		int i = 0;
		MonthYear my = new MonthYear(month, year);
		for (i = 0; i < mMonthYears.size(); i++) {
			int comparison = mMonthYears.get(i).compareTo(my);
			if (comparison < 0) {
				mMonthYears.add(i, my);
				return;
			} else if (comparison == 0) {
				return;
			}
		}
		mMonthYears.add(my);
	}

	/**
	 * Keeps mYears unique and descending; adding 5 to [9, 3] gives [9, 5, 3], and adding 9 changes
	 * nothing.
	 */
	protected void addYear(int year) {
		for (int i = 0; i < mYears.size(); i++) {
			if (mYears.get(i) < year) {
				mYears.add(i, year);
				return;
			} else if (mYears.get(i) == year) {
				return;
			}
		}
		mYears.add(year);
	}

	public List<T> getAll() {
		if (getNodeAll() != null) {
			return getNodeAll().getItems();
		}
		return null;
	}

	public List<MonthYear> getMonthYears() {
		return mMonthYears;
	}

	public DateOrderTreeNode getNode(int year) {
		return getNode(year, false);
	}

	public DateOrderTreeNode getNode(int year, int month) {
		return getNode(year, month, false);
	}

	/**
	 * Returns the matching YEAR_MONTH node, or null or a newly inserted node depending on the
	 * flag. A new node goes before the first node that sorts after it, which keeps the list in
	 * compareTo order.
	 */
	protected DateOrderTreeNode getNode(int year, int month, boolean createIfuncreateIfNotFound) {

		// loop through all headers and find a matching ID
		// if not found create a new one and add
		for (int i = 0; i < mNodes.size(); i++) {
			DateOrderTreeNode itemHeader = mNodes.get(i);
			if (NODE_TYPE.YEAR_MONTH.equals(itemHeader.getType())
					&& itemHeader.getYear() == year
					&& itemHeader.getMonth() == month) {
				return itemHeader;
			}
		}

		if (!createIfuncreateIfNotFound) {
			return null;
		}

		DateOrderTreeNode itemHeader = new DateOrderTreeNode(year, month);
		for (int i = 0; i < mNodes.size(); i++) {
			if (mNodes.get(i).compareTo(itemHeader) > 0) {
				mNodes.add(i, itemHeader);
				return itemHeader;
			}
		}
		mNodes.add(itemHeader);
		return itemHeader;
	}

	/**
	 * Same lookup and ordered insertion as above, for YEAR nodes.
	 */
	protected DateOrderTreeNode getNode(int year, boolean createIfuncreateIfNotFound) {

		// loop through all headers and find a matching ID
		// if not found create a new one and add
		for (int i = 0; i < mNodes.size(); i++) {
			DateOrderTreeNode itemHeader = mNodes.get(i);
			if (NODE_TYPE.YEAR.equals(itemHeader.getType())
					&& itemHeader.getYear() == year) {
				return itemHeader;
			}
		}

		if (!createIfuncreateIfNotFound) {
			return null;
		}

		DateOrderTreeNode itemHeader = new DateOrderTreeNode(year);
		for (int i = 0; i < mNodes.size(); i++) {
			if (mNodes.get(i).compareTo(itemHeader) > 0) {
				mNodes.add(i, itemHeader);
				return itemHeader;
			}
		}
		mNodes.add(itemHeader);
		return itemHeader;
	}

	/**
	 * Relies on the ALL node staying at index 0.
	 */
	public DateOrderTreeNode getNodeAll() {
		return mNodes.get(0);
	}

	public List<DateOrderTreeNode> getOrderedItems() {
		return mNodes;
	}

	public List<Integer> getYears() {
		return mYears;
	}

	/**
	 * Removes the first node that equals this one by type, year and month.
	 */
	public void removeNode(DateOrderTreeNode node) {
		mNodes.remove(node);
	}

}
