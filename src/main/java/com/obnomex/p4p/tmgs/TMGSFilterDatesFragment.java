/*
 * Lets the user pick a start and end date for the filter being built, either by tapping one of
 * several predefined options or through two date pickers. onCreate reads the search bounds, the
 * option list and an optional range limit from the arguments. onCreateView adds one button per
 * option to an exclusive switch and preselects the option that matches the current dates. Each
 * picker change is written into the inherited mNewFilterBuilder, after which start and end are
 * kept in order and within the limit, the other picker and both labels are resynced, and the
 * matching option is reselected. Choosing a predefined option writes both of its dates and
 * dismisses the fragment.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwitchExcl;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment implements View.OnClickListener, SwitchExcl.Callback, DatePicker.OnDateChangedListener {
    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

    public static final String ARG_PREDEF_OPTIONS_STR = "PREDEF_OPTIONS_STR";
    /**
     * Both bounds arrive as epoch milliseconds; Bundle.getLong returns 0 for an absent key, which
     * becomes the epoch as a Date.
     */
    public static final String ARG_MIN_SEARCH_DATE_LONG = "MIN_SEARCH_DATE_LONG";
    public static final String ARG_MAX_SEARCH_DATE_LONG = "MAX_SEARCH_DATE_LONG";
    public static final String ARG_SELECTED_DATES_RANGE_LIMIT = "SELECTED_DATES_RANGE_LIMIT";

    protected List<TMGSDateOption> mPredefOptions;
    protected Date mMinSearchDate, mMaxSearchDate;
    /**
     * May be null, in which case onDateChanged only keeps start and end in order and applies no
     * range limit.
     */
    protected TMGSDateRangeLimit mDateRangeLimit;
    protected SwitchExcl mPredefOptSwitch;

    /**
     * Created lazily on the first tap of the matching button, so every use checks for null; until
     * then only the text labels show the dates.
     */
    protected DatePicker mStartDateDatePicker, mEndDateDatePicker;

    protected ViewGroup mOptionsContainer;
    protected TextView mStartDateText, mEndDateText;
    protected View mStartDateBtn, mEndDateBtn;
    protected ViewGroup mDateFromCalendarContainer, mDateToCalendarContainer;

    /**
     * Its pattern wraps the day and month in '*' and '**', which SimpleDateFormat emits as literal
     * text and setDateFormatted turns into bold tags.
     */
    protected SimpleDateFormat mSdf;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Formats as '<weekday>, *<day>. <month>** <year>', with the weekday and month names in
        // the device locale.
        mSdf = new SimpleGMTDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());
        //get stuff we need from the args
        mMinSearchDate = new Date(getArguments().getLong(ARG_MIN_SEARCH_DATE_LONG));
        mMaxSearchDate = new Date(getArguments().getLong(ARG_MAX_SEARCH_DATE_LONG));

        // The order of the resulting list fixes the index of each option button created in
        // onCreateView.
        mPredefOptions = TMGSDateOption.parseOptions(getArguments().getString(ARG_PREDEF_OPTIONS_STR), mMinSearchDate, mMaxSearchDate);
        mDateRangeLimit = TMGSDateRangeLimit.parseParam(getArguments().getString(ARG_SELECTED_DATES_RANGE_LIMIT));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Construct the root view of this fragment
        View rootView = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);
        mStartDateBtn = rootView.findViewById(R.id.tmgs_zeitraum_date_from_btn);
        mStartDateBtn.setOnClickListener(this);
        mEndDateBtn = rootView.findViewById(R.id.tmgs_zeitraum_date_to_btn);
        mEndDateBtn.setOnClickListener(this);
        mStartDateText = rootView.findViewById(R.id.tmgs_zeitraum_date_from_text);
        mEndDateText = rootView.findViewById(R.id.tmgs_zeitraum_date_to_text);
        mDateFromCalendarContainer = rootView.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
        mDateToCalendarContainer = rootView.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

        //Construct selectable options from the params
        mOptionsContainer = rootView.findViewById(R.id.tmgs_zeitraum_opts_container);
        // Clears the container before one button per predefined option is added, so button i in
        // optViews always corresponds to entry i of mPredefOptions, and the switch indexes rely on
        // that.
        mOptionsContainer.removeAllViews();
        View[] optViews = new View[mPredefOptions.size()];
        View optionView;
        TextView optionTextView;
        for (int i = 0; i < optViews.length; ++i) {
            optionView = inflater.inflate(R.layout.p4p_tmgs_option_btn, mOptionsContainer, false);
            optViews[i] = optionView;
            mOptionsContainer.addView(optionView);
            // The inflated option layout is used directly as a TextView, so its root view has to
            // be one.
            optionTextView = (TextView) optionView;
            optionTextView.setText(mPredefOptions.get(i).getOptionText(getContext()));
        }
        // When the current filter has no non-default dates, false is passed and the
        // all-valid-dates option is preselected whatever the builder holds; otherwise the option
        // whose dates equal the builder's is chosen, or -1 if none matches.
        final int selectedIdx = getSelectedPredefDateOptionIdx(mCurrFilter.isNonDefaultDateSetup());
        mPredefOptSwitch = new SwitchExcl(selectedIdx, optViews); mPredefOptSwitch.setListener(this);
        return rootView;
    }

    /**
     * Moves the picker to the day of startDate and clamps it between the days of min and max, then
     * writes the formatted startDate into textView. Either view may be null, as in onResume before
     * any picker exists, and is then skipped.
     */
    protected void setupDates(DatePicker datePicker, TextView textView, Date startDate, Date min, Date max) {
        if(datePicker != null) {
            // init the calendars
            Calendar c = DateUtils.getCalendar();
            c.setTime(DateUtils.normalizeToDayStart(startDate)); //make sure time is zeroized
            datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            // set the min and max date for the calendars
            Calendar limitCalendar = DateUtils.getCalendar(true);
            // Only the year, month and day of min are read through c and copied onto
            // limitCalendar, whose milliseconds become the picker's lower bound; max is handled
            // the same way below.
            c.setTime(min);
            limitCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePicker.setMinDate(limitCalendar.getTime().getTime());

            c.setTime(max);
            limitCalendar.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePicker.setMaxDate(limitCalendar.getTime().getTime());
        }

        if(textView != null) setDateFormatted(textView, startDate);
    }

    /**
     * Formats the date with mSdf and renders the starred part in bold through Html.fromHtml. With
     * the pattern above the text becomes '<weekday>, <b><day>. <month></b> <year>'.
     */
    private void setDateFormatted(TextView text, Date date) {
        String str = mSdf.format(date);
        final String b1 = "**", b2 = "*";
        //the date format marks the bold part with stars; the closing "**" has to be replaced before the opening "*"
        str = str.replace(b1, "</b>").replace(b2, "<b>");

        text.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE);
    }

    /**
     * Returns the index in mPredefOptions of the option to mark as selected, or -1. Because &&
     * binds tighter than ||, the first branch runs when withNonDefaultCheck is false or when the
     * builder's dates equal mMinSearchDate and mMaxSearchDate exactly; it then picks the first
     * ALL_VALID_DATES option.
     */
    protected int getSelectedPredefDateOptionIdx(boolean withNonDefaultCheck) {
        final Date selectedMinDay = mNewFilterBuilder.getStartDate();
        final Date selectedMaxDay = mNewFilterBuilder.getEndDate();
        int selectIdx = -1; // -1 means none of the options is selected
        if(selectedMinDay.equals(mMinSearchDate) && selectedMaxDay.equals(mMaxSearchDate) || !withNonDefaultCheck) {
            //select all valid dates option
            for(int i = 0; i < mPredefOptions.size(); ++i) {
                if(mPredefOptions.get(i).mType == TMGSDateOption.TYPE.ALL_VALID_DATES) {
                    selectIdx = i; break;
                }
            }
        }
        else {
            //try to find the option matching the selected dates
            TMGSDateOption opt;
            Date startD, endD;
            // Takes the first option whose start and end both equal the builder's dates to the
            // millisecond (Date.equals). For example, a builder start equal to mMinSearchDate with
            // an end one day before mMaxSearchDate skips the branch above and is matched here.
            for(int i = 0; i < mPredefOptions.size(); ++i) {
                opt = mPredefOptions.get(i); startD = opt.getStartDate(); endD = opt.getEndDate();
                if(startD.equals(selectedMinDay) && endD.equals(selectedMaxDay)) {
                    selectIdx = i; break;
                }
            }
        }

        return selectIdx;
    }

    @Override
    public void onClick(View v) {
        // A tap closes this button's calendar if it is open; otherwise it opens it and closes the
        // other one, so these taps never leave both calendars open.
        if(v == mStartDateBtn) {
            //Toggle the calendar and adjust the dates to the current valid span
            if(mDateFromCalendarContainer.getVisibility() == View.VISIBLE) mDateFromCalendarContainer.setVisibility(View.GONE);
            else {
                mDateFromCalendarContainer.setVisibility(View.VISIBLE);
                mDateToCalendarContainer.setVisibility(View.GONE);
            }

            // The picker is built only once and is registered with this fragment as its
            // date-change listener through init.
            if(mStartDateDatePicker == null) {
                mStartDateDatePicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style);
                mStartDateDatePicker.setCalendarViewShown(false);
                Calendar c = DateUtils.getCalendar(); c.setTime(DateUtils.normalizeToDayStart(mNewFilterBuilder.getStartDate()));
                mStartDateDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
                mDateFromCalendarContainer.addView(mStartDateDatePicker);
            }
            // Runs on every tap, including the one that closes the calendar, to move the picker
            // and its label to the builder's current start date and to the search bounds.
            setupDates(mStartDateDatePicker, mStartDateText, mNewFilterBuilder.getStartDate(), mMinSearchDate, mMaxSearchDate);
            // Clears the option selection; a resulting callback with index -1 is ignored by
            // onSwitchExclOptionSelected.
            mPredefOptSwitch.setSelection(-1, false);
        }
        else if (v == mEndDateBtn){
            //Toggle the calendar and adjust the dates to the current valid span
            if(mDateToCalendarContainer.getVisibility() == View.VISIBLE) mDateToCalendarContainer.setVisibility(View.GONE);
            else {
                mDateToCalendarContainer.setVisibility(View.VISIBLE);
                mDateFromCalendarContainer.setVisibility(View.GONE);
            }
            if(mEndDateDatePicker == null) {
                mEndDateDatePicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
                mEndDateDatePicker.setCalendarViewShown(false);
                // The end picker is initialised with the builder's start date; setupDates below
                // then moves it to the end date.
                Calendar c = DateUtils.getCalendar(); c.setTime(DateUtils.normalizeToDayStart(mNewFilterBuilder.getStartDate()));
                mEndDateDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
                mDateToCalendarContainer.addView(mEndDateDatePicker);
            }
            setupDates(mEndDateDatePicker, mEndDateText, mNewFilterBuilder.getEndDate(), mMinSearchDate, mMaxSearchDate);
            mPredefOptSwitch.setSelection(-1, false);
        }
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl sw, int selectedIdx, int btnResId) {
        // Negative indexes, such as the -1 set when a calendar button is tapped, leave the dates
        // and the fragment untouched.
        if(selectedIdx < 0) return true; //ignore things that don't have correct idx
        // for predef options close the both calendars and if the option is clicked, pop the fragment
        mDateToCalendarContainer.setVisibility(View.GONE);
        mDateFromCalendarContainer.setVisibility(View.GONE);

        final TMGSDateOption selectedOption = mPredefOptions.get(selectedIdx);
        // Both dates come from the option itself, so the search bounds and the range limit are not
        // applied here.
        final Date from = selectedOption.getStartDate(), to = selectedOption.getEndDate();
        //using the option adjust the dates in text views and pickers
        setDateFormatted(mStartDateText, from); setDateFormatted(mEndDateText, to);

        // Pickers not yet created are skipped; they take the builder's dates when they are first
        // opened.
        if(mStartDateDatePicker != null) {
            Calendar c = DateUtils.getCalendar(); c.setTime(from);
            mStartDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        if(mEndDateDatePicker != null) {
            Calendar c = DateUtils.getCalendar(); c.setTime(to);
            mEndDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }

        //adjust immediately the new filter we're building
        mNewFilterBuilder.setStartDate(from);
        // The builder is updated before dismiss, so it already holds the option's dates when the
        // fragment closes.
        mNewFilterBuilder.setEndDate(to);

        //finally close this fragment
        dismiss();

        return true;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        //Update the dates in new filter builder
        if(view == mStartDateDatePicker) {
            // monthOfYear is zero-based as DatePicker reports it and is passed on unchanged.
            mNewFilterBuilder.setStartDate(year, monthOfYear, dayOfMonth);
            Date date = mNewFilterBuilder.getStartDate();
            //if the date is also after the end date, then we set the end date to the start date
            if(date.after(mNewFilterBuilder.getEndDate())) {
                mNewFilterBuilder.setEndDate(date);
                if(mEndDateDatePicker != null) {
                    Calendar c = DateUtils.getCalendar(); c.setTime(date);
                    mEndDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
            }
            else {
                //if the dates are far apart, then we set the end date to be close to the start date
                if(mDateRangeLimit != null) {
                    // The builder shortens the range by moving the end date while keeping the
                    // start, and the end picker, if created, is then resynced from the builder's
                    // end date.
                    mNewFilterBuilder.limitDateRangeKeepingStartDate(mDateRangeLimit);
                    if(mEndDateDatePicker != null) {
                        Calendar c = DateUtils.getCalendar();
                        c.setTime(mNewFilterBuilder.getEndDate());
                        mEndDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        }
        else if(view == mEndDateDatePicker) {
            mNewFilterBuilder.setEndDate(year, monthOfYear, dayOfMonth);

            //if the date is earlier than the start date, then we set the start date to be equal to the end date
            Date date = mNewFilterBuilder.getEndDate();
            // Mirrors the start case: an end before the start pulls the start to the same date.
            if(date.before(mNewFilterBuilder.getStartDate())) {
                mNewFilterBuilder.setStartDate(date);
                if(mStartDateDatePicker != null) {
                    Calendar c = DateUtils.getCalendar(); c.setTime(date);
                    mStartDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
            }
            else {
                //if the dates are far apart, then we set the start date to be close to the end date
                if(mDateRangeLimit != null) {
                    // Here the start date is moved to respect the limit, and the start picker, if
                    // created, is resynced from it.
                    mNewFilterBuilder.limitDateRangeKeepingEndDate(mDateRangeLimit);
                    if(mStartDateDatePicker != null) {
                        Calendar c = DateUtils.getCalendar();
                        c.setTime(mNewFilterBuilder.getStartDate());
                        mStartDateDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        }

        // Both labels are refreshed because either date may have moved, not only the one whose
        // picker fired.
        setDateFormatted(mStartDateText, mNewFilterBuilder.getStartDate());
        setDateFormatted(mEndDateText, mNewFilterBuilder.getEndDate());

        // With the check enabled, the all-valid-dates option is only reselected when the dates
        // span exactly the search bounds; a custom range that matches no option clears the
        // selection to -1.
        final int idx = getSelectedPredefDateOptionIdx(true);
        mPredefOptSwitch.setSelection(idx, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the labels and any created pickers to the committed mCurrFilter rather than to
        // the builder. On the first resume after onCreateView both pickers are still null, so only
        // the labels are set.
        setupDates(mStartDateDatePicker, mStartDateText, mCurrFilter.getStartDate(), mMinSearchDate, mMaxSearchDate);
        setupDates(mEndDateDatePicker, mEndDateText, mCurrFilter.getEndDate(), mMinSearchDate, mMaxSearchDate);
    }

}
