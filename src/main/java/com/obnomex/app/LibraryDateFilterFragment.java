/*
 * Shows a dialog that lists the distinct release months of a set of issues, newest first, below an
 * "all" row, and lets the user toggle which months are selected. setIssues fills mAllDates and
 * mSelectedDates, and the adapter reads both, so it must run before the list is laid out. Each tap
 * changes mSelectedDates in place, posts EV_CHANGE_LIBRARY_DATES with the new selection and
 * redraws every row. Closing the dialog posts EV_LIB_DATE_FILTER_DISMISS.
 */
package com.obnomex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.AnimatedPositionableDialogFragment;
import com.obnomex.events.EV;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LibraryDateFilterFragment extends AnimatedPositionableDialogFragment
{
	/**
	 * Static calendar shared by every instance; setIssues reuses it to read month and year from
	 * each release date.
	 */
	private static Calendar yearMonthCalendar = DateUtils.getCalendar();
	/**
	 * Row label format: the full German month name followed by the four-digit year.
	 */
	private static SimpleDateFormat mSdf = new SimpleGMTDateFormat("MMMM yyyy", Locale.GERMAN);

	/**
	 * The payload is the list of selected months, or an empty list when every month is selected.
	 */
	public static final String EV_CHANGE_LIBRARY_DATES = "evChangeLibaryDates";
	public static final String EV_LIB_DATE_FILTER_DISMISS = "evLibDateFilterDismiss";
	public static final String ARG_SELECTED_DATES = "selectedDates";

	private RecyclerView mDateFilterRecyclerView;
	private DateFilterAdapter mAdapter;
	/**
	 * Months chosen by the user; an empty list and a full list both render every row as selected.
	 */
	private List<Date> mSelectedDates;
	/**
	 * One Date per distinct month, at the start of that month, sorted newest first by setIssues.
	 */
	private List<Date> mAllDates;

	public LibraryDateFilterFragment()
	{
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_date_filter, container, false);

		mDateFilterRecyclerView = v.findViewById(R.id.date_filter_recyclerView);
		mAdapter = new DateFilterAdapter();
		mDateFilterRecyclerView.setAdapter(mAdapter);

		return v;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		EV.post(EV_LIB_DATE_FILTER_DISMISS, null);
	}

	/**
	 * Position 0 is the "all" row and position p above 0 shows mAllDates.get(p - 1), so there is
	 * one more row than months.
	 */
	private class DateFilterAdapter extends RecyclerView.Adapter
	{
		{
			// Stable ids come from getItemId, which lets notifyDataSetChanged keep matching rows
			// to their views.
			setHasStableIds(true);
		}

		public Date getItem(int pos){
			// With three months, positions 0 to 3 exist and position 2 maps to mAllDates.get(1).
			if(pos == 0) return null;
			return mAllDates.get(pos-1);
		}

		public void bindItem(DateViewHolder holder, int position) {
			final Date date = getItem(position);
			// A month row is active when it is selected or when the selection is empty or full;
			// the "all" row is active only in those last two cases. With three months all
			// selected, all four rows are active.
			holder.bind(date, date != null ? mSelectedDates.contains(date) || mSelectedDates.size() == 0 || mSelectedDates.size() == mAllDates.size() : mSelectedDates.size() == 0 || mSelectedDates.size() == mAllDates.size());
		}

		@NonNull
		@Override
		public DateViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
				int viewType) {
			final Context mContext = LibraryDateFilterFragment.this.getActivity();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// getItemViewType returns a layout resource id, so the view type can be inflated
			// directly.
			View view = inflater.inflate(getItemViewType(viewType), parent, false);
			return new DateViewHolder(view);
		}


		@Override
		public int getItemCount()
		{
			return mAllDates.size() +1;
		}

		@Override
		public long getItemId(int position)
		{
			final Date date = getItem(position);
			// A month row's id is its start-of-month time in milliseconds; the "all" row gets -1.
			return date != null ? date.getTime() : -1;
		}

		@Override
		public int getItemViewType(int position)
		{
			return R.layout.item_library_date_filter;
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
				int position)
		{
			bindItem((DateViewHolder) holder, position);
		}
	}

	private class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{

		private TextView dateText;
		Date date;

		public DateViewHolder(@NonNull View itemView)
		{
			super(itemView);
			dateText = itemView.findViewById(R.id.item_issue_date);
			dateText.setOnClickListener(this);
		}

		public void bind(Date newDate, boolean isSelected)
		{
			// The label is rewritten only when the bound month changes; a null date always resets
			// the "all" text.
			if (newDate == null || !newDate.equals(date)) 
			{
				date = newDate;
				if(date != null) {
					dateText.setText(mSdf.format(date));
				}
				else{
					dateText.setText(getString(R.string.libZeitraumAllOption));
				}
			}
			dateText.setActivated(isSelected);

			// the "all" entry is disabled while it is active
			if(date == null && isSelected){
				dateText.setEnabled(false);
			}else{
				dateText.setEnabled(true);
			}
		}

		@Override
		public void onClick(View v)
		{
			if (v == dateText)
			{
				// Tapping an inactive month adds it, while tapping an inactive "all" row selects
				// every month.
				if(!dateText.isActivated()){
					//hinzufügen
					if(date != null) {
						if (!mSelectedDates.contains(date)) 
						{
							mSelectedDates.add(date);
						}
					}else
					{
						mSelectedDates.clear();
						mSelectedDates.addAll(mAllDates);
					}
				} else
				{
					// Tapping an active month removes it. From the full state with three months,
					// tapping one leaves the other two. If the list becomes empty, it is refilled
					// with every month, so an empty selection never persists.
					if(date != null) {
						if (mSelectedDates.contains(date)) 
						{
							mSelectedDates.remove(date);
						}
						if (mSelectedDates.size() == 0) 
						{
							mSelectedDates.addAll(mAllDates);
						}
					}

				}
				final List<Date> selected = new ArrayList<Date>();
				// A full selection is posted as an empty list, so listeners see "no filter"
				// instead of every month.
				if(mSelectedDates.size() != mAllDates.size()) 
				{
					selected.addAll(mSelectedDates);
				}

				EV.post(EV_CHANGE_LIBRARY_DATES, selected);
				// Every row is refreshed because each row's active state depends on the whole
				// selection.
				mAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * @param issues The issues to get the dates from
	 * @param selectedDates List with selected dates; null or empty selects all dates
	 * @return the number of distinct months
	 */
	public int setIssues(List<Issue> issues, List<Date> selectedDates)
	{
		final List<Date> allDatesLocal = new ArrayList<Date>();

		if (issues != null && issues.size() > 0) 
		{
			final Calendar cal2 = DateUtils.getCalendar();
			for (Issue issue : issues)
			{
				// Each release date is reduced to the first instant of its month: clear() resets
				// cal2, and only month and year are set. Two issues from the same month therefore
				// give equal Dates, and contains() drops the duplicate.
				yearMonthCalendar.setTime(issue.getReleaseDateFull());

				cal2.clear();
				cal2.set(Calendar.MONTH, yearMonthCalendar.get(Calendar.MONTH));
				cal2.set(Calendar.YEAR, yearMonthCalendar.get(Calendar.YEAR));
				final Date date = cal2.getTime();

				if (!allDatesLocal.contains(date)) 
				{
					allDatesLocal.add(date);
				}
			}

			// Sort the dates with latest on top
			Collections.sort(allDatesLocal, new Comparator<Date>() {
				@Override
				public int compare(Date o1, Date o2) {
					// The comparison is reversed, so later months sort first.
					return o2.compareTo(o1);
				}
			});
		}


		mAllDates = allDatesLocal;
		// A fresh list is filled so that later taps do not change the caller's list.
		mSelectedDates = new ArrayList<Date>();
		// Given dates match rows through equals, so they must be start-of-month values built the
		// same way.
		if (selectedDates != null && selectedDates.size() > 0) {
			mSelectedDates.addAll(selectedDates);
		} else {
			mSelectedDates.addAll(mAllDates);
		}

		return mAllDates.size();
	}

}
