/*
 * Turns a comma-separated list of date codes into filter options, each with a display label and a
 * start/end date window. parseOptions builds one option per recognised code, storing its type and
 * count plus the caller's overall min and max search dates. getOptionText, getStartDate and
 * getEndDate then branch on the stored type. Relative types compute their dates from
 * TMGSManager.get().getTimestampMillis() normalized to day start, so results follow the manager's
 * current timestamp on each call; ALL_VALID_DATES instead returns the stored bounds.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;

import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An date option in the filter menu. defines how a search result (usually) be limited / filtered
 *
 */
public class TMGSDateOption {

    /*
        0 = all posting dates
        0d = 'today'
        1d = 'yesterday'
        2d = 'since the last 2 days'
        3w = 'since the last 3 weeks'
        xm = 'since the last x months'
        xy = 'since the last x years'
     */
    public enum TYPE {
        ALL_VALID_DATES,
        TODAY, YESTERDAY,
        XDAYS, XWEEKS, XMONTHS, XYEARS
    }

    /**
     * Chosen by parseOptions from the code's exact value or suffix; every getter switches on it.
     */
    protected TYPE mType;

    /** used number for intervals until today */
    protected int mNum;
    /**
     * Caller-supplied bounds; the getters return them for ALL_VALID_DATES, and relative types
     * ignore them.
     */
    protected Date mMinSearchDate, mMaxSearchDate;

    /*
        0 = all posting dates
        0d = 'today'
        1d = 'yesterday'
        2d = 'since the last 2 days'
        3w = 'since the last 3 weeks'
        xm = 'since the last x months'
        xy = 'since the last x years'
     */
    protected TMGSDateOption(TYPE type, int num, Date minDate, Date maxDate) {
        mType = type;
        mNum = num;
        mMinSearchDate = minDate;
        mMaxSearchDate = maxDate;
    }




    public static final boolean DBG = false;


    /*
        0 = all posting dates
        0d = 'today'
        1d = 'yesterday'
        2d = 'since the last 2 days'
        3w = 'since the last 3 weeks'
        xm = 'since the last x months'
        xy = 'since the last x years'
     */
    public static List<TMGSDateOption> parseOptions(String commaSeperatedList, Date minDate, Date maxDate) {
        List<TMGSDateOption> out = new ArrayList<TMGSDateOption>();

        // A null list makes split throw, which is caught here, so the result is an empty list.
        try {
            // Entries are not trimmed, so " 2d" keeps its space, fails parseInt and is silently
            // dropped. Output keeps input order, and duplicates give duplicate options.
            String[] list = commaSeperatedList.split(",");
            for (int i=0; i<list.length; i++) {
                String j = list[i];
                // Exact matches are tested before the suffix rules, so "0d" and "1d" become TODAY
                // and YESTERDAY rather than XDAYS; "2d" falls through to XDAYS with num 2.
                if (j.equals("0")) {
                    // all dates
                    out.add(new TMGSDateOption(TYPE.ALL_VALID_DATES, 0, minDate, maxDate));
                } else if (j.equals("0d")) {
                    out.add(new TMGSDateOption(TYPE.TODAY, 0, minDate, maxDate));
                } else if (j.equals("1d")) {
                    out.add(new TMGSDateOption(TYPE.YESTERDAY, 0, minDate, maxDate));
                } else if (j.endsWith("d")) {
                    try {
                        // Drops the unit letter, e.g. "3w" becomes "3" and then 3. A bare "d" or a
                        // non-numeric prefix throws, and the entry is skipped. A negative prefix
                        // such as "-2d" parses and is kept.
                        j = j.substring(0, j.length()-1);
                        int num = Integer.parseInt(j);
                        out.add(new TMGSDateOption(TYPE.XDAYS, num, minDate, maxDate));
                    } catch (Throwable t) { }

                } else if (j.endsWith("w")) {
                    try {
                        j = j.substring(0, j.length()-1);
                        int num = Integer.parseInt(j);
                        out.add(new TMGSDateOption(TYPE.XWEEKS, num, minDate, maxDate));
                    } catch (Throwable t) { }

                } else if (j.endsWith("m")) {
                    try {
                        j = j.substring(0, j.length()-1);
                        int num = Integer.parseInt(j);
                        out.add(new TMGSDateOption(TYPE.XMONTHS, num, minDate, maxDate));
                    } catch (Throwable t) { }

                } else if (j.endsWith("y")) {
                    try {
                        j = j.substring(0, j.length()-1);
                        int num = Integer.parseInt(j);
                        out.add(new TMGSDateOption(TYPE.XYEARS, num, minDate, maxDate));
                    } catch (Throwable t) { }
                }
            }
        } catch (Throwable t) {
        }
        // Codes matching none of the branches (e.g. "5x" or an empty entry) add nothing.
        return out;
    }

    /**
     * Picks a string resource per type and passes mNum as the format argument for counted types.
     */
    public String getOptionText(Context context) {
                switch (mType) {
                case ALL_VALID_DATES:
                    return context.getString(R.string.p4p_tmgs_date_opt_all);

                case TODAY:
                    return context.getString(R.string.p4p_tmgs_date_opt_today);
                case YESTERDAY:
                    return context.getString(R.string.p4p_tmgs_date_opt_yesterday);

                case XDAYS:     // i*1d
                    return context.getString(R.string.p4p_tmgs_date_opt_xdays, mNum);
                case XWEEKS:
                    // The singular resource is used when the count is 1. XDAYS has no such branch,
                    // but parseOptions never gives it 1, since "1d" maps to YESTERDAY.
                    if (mNum == 1) {
                        return context.getString(R.string.p4p_tmgs_date_opt_1week);
                    } else {
                        return context.getString(R.string.p4p_tmgs_date_opt_xweeks, mNum);
                    }
                case XMONTHS:
                    if (mNum == 1) {
                        return context.getString(R.string.p4p_tmgs_date_opt_1month);
                    } else {
                        return context.getString(R.string.p4p_tmgs_date_opt_xmonths, mNum);
                    }
                case XYEARS:
                    if (mNum == 1) {
                        return context.getString(R.string.p4p_tmgs_date_opt_1year);
                    } else {
                        return context.getString(R.string.p4p_tmgs_date_opt_xyears, mNum);
                    }
                }

        return "";
    }

    public Date getStartDate() {
        switch (mType) {
        case ALL_VALID_DATES:
            return mMinSearchDate;
        case TODAY: {
            // TODAY starts at midnight of the manager timestamp's day.
            Date tmp = new Date(TMGSManager.get().getTimestampMillis());
            tmp = DateUtils.normalizeToDayStart(tmp);
            return tmp;
        }
        case YESTERDAY: {
            Calendar calendar = DateUtils.getCalendar();
            calendar.setTimeInMillis(TMGSManager.get().getTimestampMillis());
            DateUtils.normalizeToDayStart(calendar);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            return calendar.getTime();
        }
        case XDAYS: {   // i*1d
            Calendar calendar = DateUtils.getCalendar();
            calendar.setTimeInMillis(TMGSManager.get().getTimestampMillis());
            DateUtils.normalizeToDayStart(calendar);
            // Uses 1-mNum so that today counts as one of the days: mNum=2 gives start of
            // yesterday, and mNum=3 gives two days before today's start.
            calendar.add(Calendar.DAY_OF_YEAR, 1-mNum);
            return calendar.getTime();
        }
        case XWEEKS: {
            Date tmp = new Date(TMGSManager.get().getTimestampMillis());
            tmp = DateUtils.normalizeToDayStart(tmp);
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(tmp);
            // Unlike XDAYS, weeks, months and years subtract the full count from today's start;
            // e.g. 3w gives 21 days before today's midnight.
            cal.add(Calendar.WEEK_OF_YEAR, -mNum);
            return cal.getTime();
        }
        case XMONTHS: {
            Date tmp = new Date(TMGSManager.get().getTimestampMillis());
            tmp = DateUtils.normalizeToDayStart(tmp);
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(tmp);
            // Calendar.add clamps to the last valid day of the target month, e.g. 31 March minus
            // one month lands on the last day of February.
            cal.add(Calendar.MONTH, -mNum);
            return cal.getTime();
        }
        case XYEARS: {
            Date tmp = new Date(TMGSManager.get().getTimestampMillis());
            tmp = DateUtils.normalizeToDayStart(tmp);
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(tmp);
            cal.add(Calendar.YEAR, -mNum);
            return cal.getTime();
        }
        }
        return mMinSearchDate;
    }

    public Date getEndDate() {
        switch (mType) {
        case ALL_VALID_DATES:
            return mMaxSearchDate;
        case TODAY:
        case XDAYS:
        case XWEEKS:
        case XMONTHS:
        case XYEARS: {

            // Every relative type except YESTERDAY ends at today's midnight, so a TODAY window has
            // equal start and end.
            Date tmp = new Date(TMGSManager.get().getTimestampMillis());
            tmp = DateUtils.normalizeToDayStart(tmp);
            return tmp;
        }
        case YESTERDAY: {
            Calendar calendar = DateUtils.getCalendar();
            calendar.setTimeInMillis(TMGSManager.get().getTimestampMillis());
            DateUtils.normalizeToDayStart(calendar);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            // The result equals the YESTERDAY start, so that window's start and end are the same
            // midnight.
            DateUtils.normalizeToDayStart(calendar);
            return calendar.getTime();
        }
        }
        return mMaxSearchDate;
    }




}
