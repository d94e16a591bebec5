/*
 * Shows a dialog of library edit modes. Each button posts EV_CHANGE_EDIT_MODE with its EditMode2
 * value, reports a tracked archive click and dismisses the dialog. The four age-based buttons
 * appear only when the last-issue date argument falls before that mode's cutoff, and they are all
 * hidden when no date is given. onResume recomputes their visibility from the arguments each time
 * the dialog resumes.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.app.gui.AnimatedPositionableDialogFragment;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class LibraryEditModeFragment extends AnimatedPositionableDialogFragment implements View.OnClickListener
{
	public static final String EV_CHANGE_EDIT_MODE = "evChangeEditMode";
	/**
	 * Holds epoch milliseconds as a long; when the key is missing, getLong's default of -1 means
	 * no date.
	 */
	public static final String ARG_LAST_ISSUE_DATE = "argLastIssueDate";

	private View mSingleIssueButton;
	private View mAllIssuesButton;
	private View mOlder1MonthButton;
	private View mOlder3MonthsButton;
	private View mOlder6MonthsButton;
	private View mOlder12MonthsButton;

	public LibraryEditModeFragment()
	{
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_library_editmode, container, false);

		mSingleIssueButton = v.findViewById(R.id.libEditModeSingleIssue);
		mSingleIssueButton.setOnClickListener(this);

		mAllIssuesButton = v.findViewById(R.id.libEditModeAllIssue);
		mAllIssuesButton.setOnClickListener(this);

		mOlder1MonthButton = v.findViewById(R.id.libEditMode1MonthIssue);
		mOlder1MonthButton.setOnClickListener(this);

		mOlder3MonthsButton = v.findViewById(R.id.libEditMode3MonthsIssue);
		mOlder3MonthsButton.setOnClickListener(this);

		mOlder6MonthsButton = v.findViewById(R.id.libEditMode6MonthsIssue);
		mOlder6MonthsButton.setOnClickListener(this);

		mOlder12MonthsButton = v.findViewById(R.id.libEditMode12MonthsIssue);
		mOlder12MonthsButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		reloadData();
	}

	private void reloadData()
	{
		// Returns early until onCreateView has assigned the buttons, because the calls below
		// dereference them.
		if(mOlder1MonthButton == null){
			return;
		}

		final Date lastIssueDate;
		if(getArguments() != null)
		{
			final long date = getArguments().getLong(ARG_LAST_ISSUE_DATE, -1);
			// Any negative value counts as no date.
			lastIssueDate = date > -1 ? new Date(date) : null;
		}
		else{
			lastIssueDate = null;
		}

		// Without a date, only the single-issue and all-issues buttons stay visible.
		if(lastIssueDate == null){
			mOlder1MonthButton.setVisibility(View.GONE);
			mOlder3MonthsButton.setVisibility(View.GONE);
			mOlder6MonthsButton.setVisibility(View.GONE);
			mOlder12MonthsButton.setVisibility(View.GONE);
		}
		else
		{
			// The cutoffs move further back from 1 to 12 months, so the visible age buttons always
			// form a prefix. A last issue about four months old shows the 1- and 3-month buttons
			// and hides the 6- and 12-month ones.
			if(lastIssueDate.before(EditMode2.OlderThan1Month.cutoffDate())){
				mOlder1MonthButton.setVisibility(View.VISIBLE);
			}
			else{
				mOlder1MonthButton.setVisibility(View.GONE);
			}

			if(lastIssueDate.before(EditMode2.OlderThan3Months.cutoffDate())){
				mOlder3MonthsButton.setVisibility(View.VISIBLE);
			}
			else{
				mOlder3MonthsButton.setVisibility(View.GONE);
			}

			if(lastIssueDate.before(EditMode2.OlderThan6Months.cutoffDate())){
				mOlder6MonthsButton.setVisibility(View.VISIBLE);
			}
			else{
				mOlder6MonthsButton.setVisibility(View.GONE);
			}

			if(lastIssueDate.before(EditMode2.OlderThan12Months.cutoffDate())){
				mOlder12MonthsButton.setVisibility(View.VISIBLE);
			}
			else{
				mOlder12MonthsButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Every branch follows the same steps: post the mode, track a click under its own label,
		// then dismiss.
		if(v == mSingleIssueButton)
		{
			EV.post(EV_CHANGE_EDIT_MODE, EditMode2.SingleIssue);
			FAZTrackingManager.get().trackArchiveClick("editSingleIssue");
			dismiss();
		}
		else if(v == mAllIssuesButton){
			EV.post(EV_CHANGE_EDIT_MODE, EditMode2.AllIssues);
			FAZTrackingManager.get().trackArchiveClick("editAllIssues");
			dismiss();
		}
		else if(v == mOlder1MonthButton){
			EV.post(EV_CHANGE_EDIT_MODE, EditMode2.OlderThan1Month);
			FAZTrackingManager.get().trackArchiveClick("editOlderThan1Month");
			dismiss();
		}
		else if(v == mOlder3MonthsButton){
			EV.post(EV_CHANGE_EDIT_MODE, EditMode2.OlderThan3Months);
			FAZTrackingManager.get().trackArchiveClick("editOlderThan3Months");
			dismiss();
		}
		else if(v == mOlder6MonthsButton){
			EV.post(EV_CHANGE_EDIT_MODE, EditMode2.OlderThan6Months);
			FAZTrackingManager.get().trackArchiveClick("editOlderThan6Months");
			dismiss();
		}
		else if(v == mOlder12MonthsButton){
			EV.post(EV_CHANGE_EDIT_MODE, EditMode2.OlderThan12Months);
			FAZTrackingManager.get().trackArchiveClick("editOlderThan12Months");
			dismiss();
		}
	}

	/**
	 * Payload of EV_CHANGE_EDIT_MODE; the age modes also supply the cutoff used to decide button
	 * visibility.
	 */
	enum EditMode2
	{
		SingleIssue,
		AllIssues,
		OlderThan1Month,
		OlderThan3Months,
		OlderThan6Months,
		OlderThan12Months;

		/**
		 * Age modes step the current time back by their period and normalize the result with
		 * DateUtils.normalizeToDayStart. For OlderThan3Months, three months are subtracted before
		 * normalizing.
		 */
		public Date cutoffDate()
		{
			final Calendar calendar = DateUtils.getCalendar();
			switch (this) {
				case OlderThan1Month:
					calendar.add(Calendar.MONTH, -1);
					return DateUtils.normalizeToDayStart(calendar.getTime());
				case OlderThan3Months:
					calendar.add(Calendar.MONTH, -3);
					return DateUtils.normalizeToDayStart(calendar.getTime());
				case OlderThan6Months:
					calendar.add(Calendar.MONTH, -6);
					return DateUtils.normalizeToDayStart(calendar.getTime());
				case OlderThan12Months:
					// One year back, the same as twelve months.
					calendar.add(Calendar.YEAR, -1);
					return DateUtils.normalizeToDayStart(calendar.getTime());
				case SingleIssue:
					// The single-issue mode uses the current moment rather than a past day start.
					return new Date();
				default:
					// AllIssues has no cutoff and returns null.
					return null;
			}
		}

	}
}
