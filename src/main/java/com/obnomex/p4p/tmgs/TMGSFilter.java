/*
 * Holds the search filter for issues: an access option, a content type, a date range with its
 * default bounds, the chosen group ids, two display flags and the list of all group ids. The
 * constructors, writeToParcel and equals/hashCode read these fields directly. Callers change a
 * filter through Builder, which works on a copy taken by modify() or starts from fresh defaults.
 * Builder's setters edit that copy, and build() returns it. An empty group selection is read
 * everywhere as "all groups". writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import androidx.annotation.Nullable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TMGSFilter implements Parcelable {

    public static enum SELECTED_OPTION {
        ALL_ISSUES,
        ACCESSIBLE_ISSUES,
        DOWNLOADED_ISSUES
    }

    public static enum SELECTED_CONTENT_TYPE {
        ALL_ISSUES,
        PDF_ISSUES,
        HTML_ISSUES
    }

    protected SELECTED_OPTION mOption;
    protected SELECTED_CONTENT_TYPE mContentTypeOption;
    protected Date mStartDate;
    protected Date mDefaultStartDate;
    protected Date mEndDate;
    protected Date mDefaultEndDate;
    protected SparseBooleanArray mSelectedGroupIds;
    protected boolean mHideBoughtIssuesOption;
    protected boolean mShowIssuesTypeOption;
    protected ArrayList<Integer> mAllGroupIds;

    protected TMGSFilter() {
        mOption = SELECTED_OPTION.ALL_ISSUES;
        mContentTypeOption = SELECTED_CONTENT_TYPE.ALL_ISSUES;
        // With no manager, both bounds fall back to the current date. Otherwise they come from the
        // app callback's min and max search dates. Copying them into the defaults gives
        // isNonDefaultDateSetup its baseline.
        mStartDate = TMGSManager.get() == null ? App.get().currDate() : TMGSManager.get().getAppCallback().getMinSearchDate();
        mEndDate = TMGSManager.get() == null ?  App.get().currDate() : TMGSManager.get().getAppCallback().getMaxSearchDate();
        mDefaultStartDate = mStartDate;
        mDefaultEndDate = mEndDate;
        mSelectedGroupIds = new SparseBooleanArray();
        mHideBoughtIssuesOption = false;
        // The content type option is on only when a manager exists and its callback enables the
        // filter.
        mShowIssuesTypeOption = TMGSManager.get() != null && TMGSManager.get().getAppCallback().contentTypeFilterEnabled();
        mAllGroupIds = TMGSManager.get() == null ? new ArrayList<>() : Group.convertToIdsArrayList(TMGSManager.get().getAppCallback().getSearchableGroups(null));
    }

    /**
     * The dates, the sparse array and the id list are copied, so a Builder editing the copy leaves
     * the containers of pSrc untouched.
     */
    protected TMGSFilter(TMGSFilter pSrc) {
        mOption = pSrc.mOption;
        mContentTypeOption = pSrc.mContentTypeOption;
        mStartDate = new Date(pSrc.mStartDate.getTime());
        mDefaultStartDate = new Date(pSrc.mDefaultStartDate.getTime());
        mEndDate = new Date(pSrc.mEndDate.getTime());
        mDefaultEndDate = new Date(pSrc.mDefaultEndDate.getTime());
        mSelectedGroupIds = pSrc.mSelectedGroupIds.clone();
        mHideBoughtIssuesOption = pSrc.mHideBoughtIssuesOption;
        mShowIssuesTypeOption = pSrc.mShowIssuesTypeOption;
        mAllGroupIds = new ArrayList<>(pSrc.mAllGroupIds);
    }

    /**
     * Fields must be read in exactly the order writeToParcel wrote them. The enums travel as
     * ordinals that index values(), so the order of the enum constants is part of the parcel
     * format.
     */
    protected TMGSFilter(Parcel pIn) {
        mOption = SELECTED_OPTION.values()[pIn.readInt()];
        mContentTypeOption = SELECTED_CONTENT_TYPE.values()[pIn.readInt()];
        mStartDate = new Date(pIn.readLong());
        mDefaultStartDate = new Date(pIn.readLong());
        mEndDate = new Date(pIn.readLong());
        mDefaultEndDate = new Date(pIn.readLong());
        mSelectedGroupIds = pIn.readSparseBooleanArray();
        // The booleans were written with writeValue, so they come back boxed and are unboxed by
        // the cast.
        mHideBoughtIssuesOption = (boolean)pIn.readValue(getClass().getClassLoader());
        mShowIssuesTypeOption = (boolean)pIn.readValue(getClass().getClassLoader());
        mAllGroupIds = (ArrayList<Integer>) pIn.readSerializable();
    }

    public int getSelectedGroupsCount() {
        // An empty sparse array means nothing was chosen explicitly, so the count covers every
        // group in mAllGroupIds.
        if(mSelectedGroupIds.size() == 0) {
            return Group.convertFromIdsArrayList(mAllGroupIds).size();
        }
        else {
            int lCount = 0;
            // Only entries whose value is true are counted.
            for(int i=0; i< mSelectedGroupIds.size(); i++) {
                if(mSelectedGroupIds.valueAt(i))
                    lCount++;
            }
            return lCount;
        }
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        pDest.writeInt(mOption.ordinal());
        pDest.writeInt(mContentTypeOption.ordinal());
        pDest.writeLong(mStartDate.getTime());
        pDest.writeLong(mDefaultStartDate.getTime());
        pDest.writeLong(mEndDate.getTime());
        pDest.writeLong(mDefaultEndDate.getTime());
        pDest.writeSparseBooleanArray(mSelectedGroupIds);
        pDest.writeValue(mHideBoughtIssuesOption);
        pDest.writeValue(mShowIssuesTypeOption);
        pDest .writeSerializable(mAllGroupIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Only the option, content type, dates and selected ids take part here and in equals. The
        // defaults, both flags and mAllGroupIds are ignored, so Builder.didChange does not see
        // changes to them.
        return  mOption.hashCode() ^
                mContentTypeOption.hashCode() ^
                mStartDate.hashCode() ^
                mEndDate.hashCode() ^
                mSelectedGroupIds.hashCode();
    }

    @Override
    public boolean equals(Object pO) {
        if (this == pO) return true;
        // Comparing classes means an instance of a subclass never equals a base TMGSFilter.
        if (pO == null || getClass() != pO.getClass()) return false;

        TMGSFilter lObj = (TMGSFilter) pO;
        return  mOption == lObj.mOption &&
                mContentTypeOption == lObj.mContentTypeOption &&
                mStartDate.equals(lObj.mStartDate) &&
                mEndDate.equals(lObj.mEndDate) &&
                mSelectedGroupIds.equals(lObj.mSelectedGroupIds);
    }

    public boolean isNonDefaultOptionsSetup() {
        // True as soon as either the access option or the content type differs from its ALL_ISSUES
        // value.
        return !(mOption == SELECTED_OPTION.ALL_ISSUES && mContentTypeOption == SELECTED_CONTENT_TYPE.ALL_ISSUES);
    }

    public boolean isNonDefaultDateSetup() {
        // The dates are compared with the stored defaults, which assumeCurrentDateSetupIsDefault
        // can move.
        return !(mStartDate.equals(mDefaultStartDate) && mEndDate.equals(mDefaultEndDate));
    }

    public boolean isNonDefaultSelectedGroupsSetup() {
        // Any stored entry makes this true, whatever its value.
        return mSelectedGroupIds.size() > 0;
    }

    public boolean allPdfGroupsSelected() {
        // An empty selection counts as all groups selected.
        if(mSelectedGroupIds.size() == 0)
            return true;

        for(Group lGroup : Group.convertFromIdsArrayList(mAllGroupIds)) {
            // get returns false for a missing key. With all ids [3,5] and selection {3:true}, id 5
            // is missing and the result is false.
            if(!mSelectedGroupIds.get(lGroup.getGroupId()))
                return false;
        }
        return true;
    }

    public boolean getFlagOnlyAccessibleIssues() {
        return mOption == SELECTED_OPTION.ACCESSIBLE_ISSUES;
    }

    public boolean getFlagOnlyDownloadedIssues() {
        return mOption == SELECTED_OPTION.DOWNLOADED_ISSUES;
    }
    public SELECTED_OPTION getSelectedOption() {
        return mOption;
    }

    public SELECTED_CONTENT_TYPE getSelectedContentTypeOption() {
        return mContentTypeOption;
    }

    @Nullable
    public String getSelectedContentTypeString() {
        // Returns null for ALL_ISSUES. The two strings match what the String overload of
        // Builder.setSelectedContentTypeOption accepts, so the value round-trips.
        switch (mContentTypeOption) {
            case PDF_ISSUES:
                return "pdf";
            case HTML_ISSUES:
                return "html";
        }

        return null;
    }

    /**
     * Vraca datum od kojeg se traze izdanja
     * @return datum
     */
    public Date getStartDate() {
        return mStartDate;
    }

    /**
     * Vraca datum do kojeg se traze izdanja
     * @return datum
     */
    public Date getEndDate() {
        return mEndDate;
    }

    /**
     * Vraca listu idova group-a cije issue-e treba da se vracaju kao rezultat filter
     * transakcije; ako nijedna grupa nije selektovana, vraca idove svih grupa
     * @return lista idova
     */
    public List<Integer> getSelectedGroupsIds() {
        List<Integer> lSelectedIds = new ArrayList<>();
        if(mSelectedGroupIds.size() == 0) {
            for(Group lGroup : Group.convertFromIdsArrayList(mAllGroupIds)) {
                lSelectedIds.add(lGroup.getGroupId());
            }
        }
        else {
            // SparseBooleanArray keeps its keys sorted, so the ids come out in ascending order.
            for (int i = 0; i < mSelectedGroupIds.size(); i++) {
                int lKey = mSelectedGroupIds.keyAt(i);
                if (mSelectedGroupIds.valueAt(i)) {
                    lSelectedIds.add(lKey);
                }
            }
        }

        return lSelectedIds;
    }

    public String getSelectedPdfGroupsIdsString() {
        // Unlike getSelectedGroupsIds, an empty selection gives an empty string here, not all ids.
        StringBuilder lSelectedGroupIdsStb = new StringBuilder();
        for(int i=0; i< mSelectedGroupIds.size(); i++) {
            int lKey = mSelectedGroupIds.keyAt(i);
            if(mSelectedGroupIds.valueAt(i)) {
                lSelectedGroupIdsStb.
                        append(lKey).
                        append(',');
            }
        }
        if(lSelectedGroupIdsStb.length() > 0) {
            // The trailing comma is dropped. For {2:true, 7:true} the builder holds "2,7," and the
            // result is "2,7".
            lSelectedGroupIdsStb = new StringBuilder(lSelectedGroupIdsStb.substring(0, lSelectedGroupIdsStb.length() - 1));
        }

        return lSelectedGroupIdsStb.toString();
    }
    public List<Group> getAllPdfGroupsInFilter() {
        return Group.convertFromIdsArrayList(mAllGroupIds);
    }

    public boolean hideBoughtIssuesOption() {
        return mHideBoughtIssuesOption;
    }

    public boolean showIssuesTypeOption() {
        return mShowIssuesTypeOption;
    }

    public Builder modify() {
        // The Builder edits a copy, so this filter stays as it is until the caller uses the built
        // result.
        return new Builder(this);
    }

    public static final Parcelable.Creator<TMGSFilter> CREATOR = new Parcelable.Creator<TMGSFilter>()
    {
        public TMGSFilter createFromParcel(Parcel pIn)
        {
            return new TMGSFilter(pIn);
        }

        public TMGSFilter[] newArray(int pSize)
        {
            return new TMGSFilter[pSize];
        }
    };

    /**
     * mFilter is the working copy and mOriginalFilter is the baseline for didChange. The
     * only-downloaded and only-accessible flags are applied to the option just once, in build().
     * mCal is shared by the year/month/day setters, so fields a call leaves unset carry over from
     * the previous call.
     */
    public static class Builder {
        protected TMGSFilter mOriginalFilter;
        protected TMGSFilter mFilter;
        protected boolean mOnlyDownloaded;
        protected boolean mOnlyAccessible;
        protected Calendar mCal;

        public Builder() {
            // Two separately constructed default filters serve as the baseline and the working
            // copy.
            mOriginalFilter = new TMGSFilter();
            mFilter = new TMGSFilter();
            mCal = DateUtils.getCalendar();
            DateUtils.normalizeToDayStart(mCal);
        }

        public Builder(TMGSFilter pOriginalFilter) {
            // The original is kept by reference, and only mFilter is a copy.
            mOriginalFilter = pOriginalFilter;
            mFilter = new TMGSFilter(pOriginalFilter);
            mCal = DateUtils.getCalendar();
            DateUtils.normalizeToDayStart(mCal);
        }

        public boolean didChange() {
            return !(mFilter.equals(mOriginalFilter));
        }

        public Builder setOnlyAccessible(boolean pOnlyAccessible) {
            mOnlyAccessible = pOnlyAccessible;
            return this;
        }

        public Builder setOnlyDownloaded(boolean pOnlyDownloaded) {
            mOnlyDownloaded = pOnlyDownloaded;
            return this;
        }

        public Builder setSelectedOption(SELECTED_OPTION pOption) {
            mFilter.mOption = pOption;
            return this;
        }

        public Builder setSelectedContentTypeOption(SELECTED_CONTENT_TYPE pOption) {
            mFilter.mContentTypeOption = pOption;
            return this;
        }

        public Builder setSelectedContentTypeOption(String pOption) {
            // pOption must not be null, since equals is called on it. Any other text, including
            // "PDF" in capitals, maps to ALL_ISSUES.
            if(pOption.equals("pdf"))
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.PDF_ISSUES;
            else if(pOption.equals("html"))
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.HTML_ISSUES;
            else
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.ALL_ISSUES;

            return this;
        }

        public TMGSFilter build() {
            // The flags apply only while the option is still ALL_ISSUES, and downloaded wins over
            // accessible. With both set the option becomes DOWNLOADED_ISSUES, while an explicit
            // ACCESSIBLE_ISSUES is left alone.
            if(mFilter.mOption == SELECTED_OPTION.ALL_ISSUES) {
                if (mOnlyDownloaded) {
                    mFilter.mOption = SELECTED_OPTION.DOWNLOADED_ISSUES;
                } else if (mOnlyAccessible) {
                    mFilter.mOption = SELECTED_OPTION.ACCESSIBLE_ISSUES;
                }
            }

            // The working filter itself is returned, so later calls on this Builder still change
            // the returned object.
            return mFilter;
        }

        public Date getStartDate() {
            return mFilter.mStartDate;
        }

        public Date getEndDate() {
            return mFilter.mEndDate;
        }

        public Builder setStartDate(int pYear, int pMonth, int pDay) {
            mCal.set(Calendar.YEAR, pYear);
            // The value goes straight into Calendar.MONTH, which counts from zero (January is 0).
            mCal.set(Calendar.MONTH, pMonth);
            mCal.set(Calendar.DAY_OF_MONTH, pDay);
            return setStartDate(mCal.getTime());
        }

        public Builder setStartDate(Date pDate) {
            // The stored date is passed through DateUtils.normalizeToDayStart, and the end date
            // setter does the same.
            mFilter.mStartDate = DateUtils.normalizeToDayStart(pDate);
            return this;
        }

        public Builder setEndDate(int pYear, int pMonth, int pDay) {
            mCal.set(Calendar.YEAR, pYear);
            mCal.set(Calendar.MONTH, pMonth);
            mCal.set(Calendar.DAY_OF_MONTH, pDay);
            return setEndDate(mCal.getTime());
        }

        public Builder setEndDate(Date pDate) {
            mFilter.mEndDate = DateUtils.normalizeToDayStart(pDate);
            return this;
        }

        public Builder limitDateRangeKeepingStartDate(String pLimitSpecification) {
            return limitDateRangeKeepingStartDate(TMGSDateRangeLimit.parseParam(pLimitSpecification));
        }

        public Builder limitDateRangeKeepingStartDate(TMGSDateRangeLimit pLimit) {
            // A null limit leaves both dates as they are.
            if(pLimit == null)
                return this;

            Date lNewEndDate = pLimit.limitEndDate(getStartDate(), getEndDate());
            // The end date can only move earlier. A limit that would push it past the current end
            // is ignored.
            if(lNewEndDate.before(getEndDate())){
                setEndDate(lNewEndDate);
            }

            return this;
        }

        public Builder limitDateRangeKeepingEndDate(String pLimitSpecification) {
            return limitDateRangeKeepingEndDate(TMGSDateRangeLimit.parseParam(pLimitSpecification));
        }

        public Builder limitDateRangeKeepingEndDate(TMGSDateRangeLimit pLimit) {
            if(pLimit == null)
                return this;

            Date lNewStartDate = pLimit.limitStartDate(getStartDate(), getEndDate());
            // The start date can only move later, which keeps the end date fixed.
            if(lNewStartDate.after(getStartDate())) {
                setStartDate(lNewStartDate);
            }

            return this;
        }

        public Builder assumeCurrentDateSetupIsDefault() {
            // Makes the current dates the new baseline, so isNonDefaultDateSetup returns false
            // until they change again.
            mFilter.mDefaultStartDate = mFilter.mStartDate;
            mFilter.mDefaultEndDate = mFilter.mEndDate;
            return this;
        }

        public Builder setAllGroups(List<Group> pAllGroupsList) {
            // Replaces the set of group ids that the empty-selection fallbacks fall back to.
            mFilter.mAllGroupIds = Group.convertToIdsArrayList(pAllGroupsList);
            return this;
        }

        public boolean isPdfGroupSelected(Group pGroup) {
            return (mFilter.mSelectedGroupIds.get(pGroup.getGroupId(), false));
        }

        public Builder setGroupSelected(Group pGroup, boolean pIsSelected) {
            // Deselecting removes the key instead of storing false. Removing the last chosen group
            // therefore returns the filter to "all groups".
            if(pIsSelected)
                mFilter.mSelectedGroupIds.put(pGroup.getGroupId(), pIsSelected);
            else
                mFilter.mSelectedGroupIds.delete(pGroup.getGroupId());
            return this;
        }

        public Builder setGroupSelected(int pGroupId, boolean pIsSelected) {
            if(pIsSelected)
                mFilter.mSelectedGroupIds.put(pGroupId, pIsSelected);
            else
                mFilter.mSelectedGroupIds.delete(pGroupId);
            return this;
        }

        public Builder unselectAllPdfGroups() {
            mFilter.mSelectedGroupIds.clear();
            return this;
        }
        public Builder matchUsersSelectedGroups() {
            // Without a manager an empty list is passed. The loop in the overload then never runs,
            // so the manager is not dereferenced.
            return matchUsersSelectedGroups(TMGSManager.get() == null ? new ArrayList<Group>() : TMGSManager.get().getAppCallback().getSearchableGroups(null));
        }

        public Builder matchUsersSelectedGroups(List<Group> pSearchableGroups) {
            // The old selection is dropped first, so the result holds only the groups the callback
            // reports as user-selected. If there are none, the selection is empty, which means all
            // groups.
            mFilter.mSelectedGroupIds.clear();
            for(Group pGroup : pSearchableGroups) {
                if(TMGSManager.get().getAppCallback().isUserSelectedGroup(pGroup)) {
                    mFilter.mSelectedGroupIds.put(pGroup.getGroupId(), true);
                }
            }
            return this;
        }

        public Builder setHideBoughtIssuesOption(boolean pHideBoughtIssues) {
            // Neither this flag nor the next one takes part in equals, so changing them alone
            // leaves didChange false.
            mFilter.mHideBoughtIssuesOption = pHideBoughtIssues;
            return this;
        }

        public Builder setShowIssuesTypeOption(boolean pValue) {
            mFilter.mShowIssuesTypeOption = pValue;
            return this;
        }
    }
}
