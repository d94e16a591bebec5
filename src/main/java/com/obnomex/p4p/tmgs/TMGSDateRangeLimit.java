package com.obnomex.p4p.tmgs;

import com.obnomex.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * used for attribute limitation (limit startdate=[DATE-x) )
 */
public class TMGSDateRangeLimit {

    public enum TYPE {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }

    protected TYPE mType;
    protected int mNumber;
    /**
     * This one instance is shared by every call and is reset with setTime before each add, so each
     * result depends only on baseDate.
     */
    protected Calendar mCalendar = DateUtils.getCalendar();

    protected TMGSDateRangeLimit() {
    }

    /**
     * The format is a non-negative integer followed by d, w, m or y. "3w" gives WEEKS with 3, and
     * "0d" is accepted.
     */
    public static TMGSDateRangeLimit parseParam(String param) {
        if (param == null) {
            return null;
        }

        TMGSDateRangeLimit out = new TMGSDateRangeLimit();

        try {
            // The number is parsed before the suffix is checked. An empty string makes substring
            // throw, and a non-numeric number throws; both end up in the catch, which returns
            // null.
            out.mNumber = Integer.parseInt(param.substring(0, param.length() - 1));
            // Negative counts are rejected, so getMaxEndDate only moves forward and
            // getMinStartDate only moves back.
            if (out.mNumber < 0) {
                return null;
            }

            if (param.endsWith("d")) {
                out.mType = TYPE.DAYS;
            } else if (param.endsWith("w")) {
                out.mType = TYPE.WEEKS;
            } else if (param.endsWith("m")) {
                out.mType = TYPE.MONTHS;
            } else if (param.endsWith("y")) {
                out.mType = TYPE.YEARS;
            } else {
                return null;
            }

            return out;
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     *
     * @param baseDate date the configured interval (DAYS...YEARS) is added to
     *
     * @return max end date
     */
    public Date getMaxEndDate(Date baseDate) {
        switch (mType) {
            case DAYS:
                mCalendar.setTime(baseDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, mNumber);
                return mCalendar.getTime();
            case WEEKS:
                mCalendar.setTime(baseDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR, mNumber);
                return mCalendar.getTime();
            case MONTHS:
                mCalendar.setTime(baseDate);
                mCalendar.add(Calendar.MONTH, mNumber);
                return mCalendar.getTime();
            case YEARS:
                mCalendar.setTime(baseDate);
                mCalendar.add(Calendar.YEAR, mNumber);
                return mCalendar.getTime();
        }

        return baseDate;
    }

    /**
     * @param baseDate date the configured interval (DAYS...YEARS) is subtracted from
     *
     * @return min start date
     */
    public Date getMinStartDate(Date baseDate) {
        switch (mType) {
            case DAYS:
                mCalendar.setTime(baseDate);
                mCalendar.add(Calendar.DAY_OF_YEAR, -mNumber);
                return mCalendar.getTime();
            case WEEKS:
                mCalendar.setTime(baseDate);
                mCalendar.add(Calendar.WEEK_OF_YEAR, -mNumber);
                return mCalendar.getTime();
            case MONTHS:
                mCalendar.setTime(baseDate);
                mCalendar.add(Calendar.MONTH, -mNumber);
                return mCalendar.getTime();
            case YEARS:
                mCalendar.setTime(baseDate);
                mCalendar.add(Calendar.YEAR, -mNumber);
                return mCalendar.getTime();
        }

        return baseDate;
    }

    /**
     * Enforces an EndDate-Limit
     *
     * will reduce endDate, so that endDate is not after the max end date computed from baseDate.
     *
     * @param baseDate date the max end date is computed from
     * @param endDate pass current end date
     *
     * @return enforced endDate
     */
    public Date limitEndDate(Date baseDate, Date endDate) {
        // Returns the earlier of the two dates. With baseDate 1 Jan, "1m" and endDate 15 Mar, the
        // result is 1 Feb. If the two are equal, maxEndDate is returned.
        Date maxEndDate = getMaxEndDate(baseDate);
        if (maxEndDate.after(endDate)) {
            return endDate;
        } else {
            return maxEndDate;
        }
    }

    /**
     * Enforces a StartDate-Limit
     *
     * will adjust startDate, so that startDate is not before (result = real min start date (day)).
     *
     * @param baseDate pass current date as baseDate
     * @param startDate pass current startDate
     *
     * @return enforced startDate
     */
    public Date limitStartDate(Date startDate, Date baseDate) {
        // Returns the later of the two dates. With baseDate 10 Jan, "7d" and startDate 1 Jan, the
        // result is 3 Jan.
        Date minStartDate = getMinStartDate(baseDate);

        if (minStartDate.before(startDate)) {
            return startDate;
        } else {
            return minStartDate;
        }
    }
}
