/*
 * Shows a dialog listing the distinct release dates of the given issues, newest first, capped by
 * the "homeScreenIssues" parameter. setIssues must run before the view is created, because
 * onCreateView loads dates only when issues are present. Tapping a date posts a date-change event
 * with the groups, group type and date, checks that row and dismisses the dialog. Every dismissal
 * posts a dismiss event with the group type. onResume scrolls once to the current issue's index.
 */
package com.obnomex.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.AnimatedPositionableDialogFragment;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KioskDateFilterFragment extends AnimatedPositionableDialogFragment
{
    /**
     * The payload is Object[]{groups, groupType, date}.
     */
    public static final String EV_CHANGE_SELECTED_DATE_FOR_GROUP = "evChangeDateForGroup";
    /**
     * The payload is the group type. It is posted on every dismissal, including right after a date
     * is picked.
     */
    public static final String EV_DATE_FILTER_DISMISS = "evDateFilterDismiss";

    private RecyclerView mDateFilterRecyclerView;

    /**
     * -1 means not yet scrolled. Once onResume sets it, later resumes do not scroll again.
     */
    private int mCurrentItemIdx = -1;

    private List<Issue> mIssues;
    private Date mCurrentIssueDate;
    private List<Group> mGroups;
    private FAZUserIssuesPolicy.GroupType mGroupType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_date_filter, container, false);
        mDateFilterRecyclerView = root.findViewById(R.id.date_filter_recyclerView);

        GroupFilterAdapter adapter = new GroupFilterAdapter();

        mDateFilterRecyclerView.setAdapter(adapter);

        // If setIssues has not been called, the adapter stays empty.
        if (mIssues != null) {
            adapter.loadDates(mIssues, mCurrentIssueDate);
        }

        return root;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        EV.post(EV_DATE_FILTER_DISMISS, mGroupType);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mIssues!=null && mCurrentIssueDate!=null && mCurrentItemIdx<0)
        {
            // The loop keeps going after a match, so when several issues share the date the last
            // matching index wins.
            for(int i=0;i<mIssues.size();i++)
            {
                if(mIssues.get(i).getReleaseDateFull().equals(mCurrentIssueDate))
                {
                    mCurrentItemIdx = i;
                    mDateFilterRecyclerView.scrollToPosition(mCurrentItemIdx);
                }
            }
        }
    }

    /**
     * This only stores the values and refreshes nothing, so it takes effect only if called before
     * onCreateView.
     */
    public void setIssues(List<Issue> issues, Date currentIssueDate, List<Group> groups, FAZUserIssuesPolicy.GroupType groupType) {
        mIssues = issues;
        mCurrentIssueDate = currentIssueDate;
        mGroups = groups;
        mGroupType = groupType;
    }

    public class GroupFilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private Date mDate;
        private GroupFilterAdapter mAdapter;
        private CheckBox mIssueDateCheckbox;

        GroupFilterViewHolder(View v, GroupFilterAdapter adapter)
        {
            super(v);
            mAdapter = adapter;
            v.setOnClickListener(this);
            mIssueDateCheckbox = v.findViewById(R.id.item_issue_date);
        }

        void bind(Date date, boolean currentIssue)
        {
            mDate = date;
            // Renders the full weekday name followed by dd.MM.yyyy in German, using the GMT date
            // formatter.
            SimpleGMTDateFormat format = new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);

            mIssueDateCheckbox.setText(format.format(mDate));
            mIssueDateCheckbox.setChecked(currentIssue);
        }

        @Override
        public void onClick(View v) {
            // The date-change event is posted before dismiss, so listeners get the choice before
            // the dismiss event.
            EV.post(EV_CHANGE_SELECTED_DATE_FOR_GROUP, new Object[]{mGroups, mGroupType, mDate});
            mAdapter.setCurrentIssueDate(mDate);

            KioskDateFilterFragment.this.dismiss();
        }
    }

    public class GroupFilterAdapter extends RecyclerView.Adapter<GroupFilterViewHolder>
    {
        private List<Date> mDates;
        private Date mCurrentIssueDate;

        GroupFilterAdapter()
        {
            super();
            setHasStableIds(true);
        }

        void setCurrentIssueDate(Date d) {
            mCurrentIssueDate = d;
            notifyDataSetChanged();
        }

        /**
         * The raw list is cast to Issue. Duplicates are removed by Date equality, so several
         * issues on one date give a single row.
         */
        void loadDates(List issues, Date currentIssueDate)
        {
            List<Date> dates = new ArrayList<>();
            for (Issue issue : ((List<Issue>)issues)) {
                if (!dates.contains(issue.getReleaseDateFull())) {
                    dates.add(issue.getReleaseDateFull());
                }
            }

            // Order dates descending
            Collections.sort(dates, new Comparator<Date>() {
                @Override
                public int compare(Date date1, Date date2) {
                    // The arguments are swapped to sort newest first.
                    return date2.compareTo(date1);
                }
            });


            // The default limit is 7. For example, ten distinct dates with limit 7 keep the seven
            // newest, as a subList view of the sorted list.
            int limit = App.get().getState().getP4PAppData().getParameters().optInt("homeScreenIssues", 7);
            mDates = dates.size() > limit ? dates.subList(0, limit) : dates;
            mCurrentIssueDate = currentIssueDate;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mDates == null? 0 : mDates.size();
        }

        @Override
        public long getItemId(int position) {
            // The millisecond timestamp is the stable id, and it is unique because the dates were
            // deduplicated.
            return mDates != null ? (long)mDates.get(position).getTime() : -1;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.item_kiosk_date_filter;
        }

        @Override
        public void onBindViewHolder(@NonNull GroupFilterViewHolder holder, int position) {
            if (mDates != null) {
                // A row is checked only when its date exactly equals the current date.
                holder.bind(mDates.get(position), mCurrentIssueDate != null && mCurrentIssueDate.equals(mDates.get(position)));
            }
        }

        @NonNull
        @Override
        public GroupFilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // getItemViewType ignores its argument, so this always inflates the single date item
            // layout.
            View v = LayoutInflater.from(getActivity()).inflate(
                    getItemViewType(viewType), parent, false);
            return new GroupFilterViewHolder(v, this);
        }
    }
}
