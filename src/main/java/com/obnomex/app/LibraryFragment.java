/*
 * Shows the user's issues in a grid, filtered by a bar of group-type buttons and by a set of
 * selected release months. Bus events reach an accumulator or uiEvent, which call reloadIssues;
 * the processed issues are filtered through the coroutine runner and the result is handed to the
 * parent loadData. reloadGroupFilters rebuilds one filter per group type and picks the current one
 * from the fragment arguments, from restored state, or the first filter. Edit mode marks issues
 * for removal, and the date button opens a popup sized to fit the screen. The current filter and
 * dates are saved in onDestroyView and onSaveInstanceState and read back in onCreateView, which
 * must run before setupOnResume consumes them.
 */
package com.obnomex.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.BaseIssueFragment;
import com.obnomex.app.gui.BaseIssueItemViewHolder;
import com.obnomex.app.gui.SpacesItemDecoration;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.settings.SettingsIssueDownloadFragment;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.p4p.ui.EditMode;
import com.obnomex.p4p.ui.GridAdapter;
import com.obnomex.p4p.ui.IssueItemViewHolder;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the user's issues, filtered by group and release month.
 */
public class LibraryFragment extends BaseIssueFragment implements View.OnClickListener {

    /**
     * Argument key for a serializable GroupType; reloadGroupFilters reads it once, selects that
     * filter and removes the key so later reloads keep the user's choice.
     */
    public static final String ARG_SHOW_GROUP_TYPE = "argShowGroupType";
    /**
     * Key inside the "state" bundle for the current filter's GroupType ordinal; a missing key is
     * read back as -1, meaning no filter was saved.
     */
    public static final String SAVED_CURRENT_FILTER = "currentFilter";
    /**
     * Key inside the "state" bundle for the selected dates, stored as a long array of
     * Date.getTime() values.
     */
    public static final String SAVED_CURRENT_DATES = "currentDates";

    /**
     * Static calendar shared by every instance and reused for each year and month lookup; each use
     * calls setTime before reading, so no state carries over between reads.
     */
    private static Calendar yearMonthCalendar = DateUtils.getCalendar();

    /**
     * One holder per child view of the groups container, created in onCreateView; filters beyond
     * the number of children are never shown.
     */
    private List<GroupFilterViewHolder> mGroupsFilterHolders;
    private Button mDateButton;
    private View mSettingsButton, mEditButton, mEditDoneButton, mEditCancelButton;

    /**
     * Issues that pass the group filter but not the date filter, so the date popup can offer every
     * month of the current group.
     */
    protected List<Issue> mAllItems = new ArrayList<>();//items not filtered by date
    /**
     * Only the year and month of each date are compared; an empty list disables date filtering.
     */
    protected List<Date> mSelectedDates = new ArrayList<>();

    // groups related stuff
    protected List<GroupFilter> mAllGroups;
    /**
     * Null means no group filtering; compared to other filters only by type, through
     * GroupFilter.equals.
     */
    protected GroupFilter mCurrentGroup;


    /**
     * A new accumulator is created on each setupOnResume and only held in this field.
     */
    private IssueEventAccumulator mLoader;

    /**
     * Runs the filtering step and passes its result to a callback; cleaned up in onDestroyView.
     */
    private final CoroutineRunner runner = new CoroutineRunner(LibraryFragment.class.toString());

    /**
     * Collects the three named events and reacts to them as a batch rather than one by one.
     */
    private class IssueEventAccumulator extends EventAccumulator {
        public IssueEventAccumulator() {
            super(2000L, "evAppInitDone",
                    "evDocAccessUpdated",
                    "ISSUES_TYPE_CHANGED"
            );
        }

        @Override
        public void onAccumulatedEvents(final List<AccumulatedEvent> events) {
            // The contents of the events are ignored; any batch triggers a full reload of the
            // issue list.
            reloadIssues();
        }
    }

    @Override
    protected GridAdapter createAdapter() {
        return new LibraryGridAdapter(this);
    }

    /**
     * Grid adapter whose view type is the layout resource id itself.
     */
    protected class LibraryGridAdapter extends GridAdapter {

        LibraryGridAdapter(P4PBaseMyIssuesFragment fragment) {
            // Passes the regular issue layout and the small supplement layout; getItemViewType
            // chooses between them.
            super(fragment, R.layout.item_library, R.layout.item_library_beilage_small, 0);
        }

        /**
         * Builds a new list holding only the Issue entries of mItems, in adapter order.
         */
        List getIssues() {
            List<Issue> list = new ArrayList<>();
            for (Object object : mItems) {
                if (object instanceof Issue) list.add((Issue) object);
            }
            return list;
        }

        /**
         * Returns the adapter's own backing list, not a copy, so edit mode works on the same
         * objects the grid shows.
         */
        List getItems() {
            return mItems;
        }

        /**
         * Scans from the end and returns the first Issue that has a dir with status 3; returns
         * null if there is none.
         */
        Issue getLastDownloadedIssue() {
            for (int i = mItems.size() - 1; i >= 0; i--) {
                Object item = mItems.get(i);
                if (item instanceof Issue) {
                    Issue issue = (Issue) item;
                    if (issue.getDir() != null && issue.getDir().getStatus() == 3) {
                        return issue;
                    }
                }
            }
            return null;
        }

        /**
         * Returning the layout id as view type lets onCreateViewHolder inflate it directly; issues
         * of the FAZ or FAS groups use the issue layout, other issues the stack layout, and
         * non-Issue items get 0.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = mItems.get(position);
            if (item instanceof Issue) {
                Group group = ((Issue) item).getGroup();
                if (FAZUserIssuesPolicy.isFAZ(group) || FAZUserIssuesPolicy.isFAS(group)) {
                    return mIssueItemViewLayout;
                } else {
                    return mStackItemViewLayout;
                }
            }

            return 0;
        }

        @NonNull
        @Override
        public IssueItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            return new LibraryIssueItemViewHolder(v, mFragment);
        }

        /**
         * Rebinds every item, so a change in edit mode redraws the marks on all cells.
         */
        void updateItems() {
            notifyDataSetChanged();
        }
    }

    @Override
    protected EditMode createEditMode() {
        // Edit mode for this screen is created with false; setEditMode state changes arrive later
        // through the evEditModeStateChanged event.
        return new EditMode(false);
    }

    private LibraryGridAdapter getAdapter() {
        return (LibraryGridAdapter) mAdapter;
    }

    /**
     * Holder for group filter list.
     */
    private class GroupFilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Binds one button of the group bar to a filter and makes a click on it select that
         * filter.
         */
        private TextView titleView;
        private GroupFilter group;//data

        GroupFilterViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.libGroupsFilterTextView);
            itemView.setOnClickListener(this);
        }

        /**
         * A null filter hides the button, which is how unused holders disappear; otherwise the
         * button is activated only when the filter matches mCurrentGroup by type.
         */
        void bind(GroupFilter group) {
            this.group = group;
            if (group != null) {
                if (group.equals(mCurrentGroup)) {//select current button
                    titleView.setActivated(true);
                } else {
                    titleView.setActivated(false);
                }
                titleView.setText(group.name);
                itemView.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(null);
                titleView.setActivated(false);
                itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Delegates to setCurrentGroupFilter, which ignores a click on the filter that is
            // already current.
            setCurrentGroupFilter(group);
        }
    }

    /**
     * One filter per GroupType, holding every main group of that type and their subgroups; the
     * "all" filter keeps an empty list.
     */
    private class GroupFilter {
        private FAZUserIssuesPolicy.GroupType type;
        private String name;
        /**
         * Raw list of Group objects that checkIfIssueCanBeDisplayed checks an issue's group
         * against.
         */
        private List groups;

        GroupFilter(FAZUserIssuesPolicy.GroupType type, String name) {
            this.type = type;
            this.name = name;
            this.groups = new ArrayList();
        }

        /**
         * Skips a group that is already in the list; when it adds a group it also appends all of
         * its subgroups.
         */
        void addGroup(Group group) {
            if (!groups.contains(group)) {
                groups.add(group);
                if (group.getSubGroups() != null) {
                    groups.addAll(group.getSubGroups());
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends only on the type ordinal, so a rebuilt filter of the same type
            // still counts as the current one.
            if (o instanceof GroupFilter && ((GroupFilter) o).type.ordinal() == type.ordinal()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the issues passing the group and date filters; mAllItems keeps those passing the group filter only.
     */
    protected List<?> loadDataInternal(List<?> items) {
        // Each issue is first mapped to its parent issue, so a base issue and its children
        // collapse to one entry. The contains checks drop duplicates, and two lists are built
        // because one is group-filtered only and the other is also date-filtered.
        List tmpSelectedIssues = new ArrayList();
        List tmpGroupIssues = new ArrayList();
        if (items != null && !items.isEmpty()) {
            for (Object item : items) {
                if (item instanceof Issue) {
                    Issue issue = (Issue) item;
                    // Every later check runs on the parent issue, never on the original item.
                    issue = FAZUserIssuesPolicy.getParentIssueOfSelf(issue);//always use base issue
                    if (!tmpGroupIssues.contains(issue)) {
                        if (checkIfIssueCanBeDisplayed(issue, false)) {
                            tmpGroupIssues.add(issue);
                        }
                    }
                    if (!tmpSelectedIssues.contains(issue)) {
                        if (checkIfIssueCanBeDisplayed(issue, true)) {
                            tmpSelectedIssues.add(issue);
                        }
                    }
                }
            }
        }

        // Replaces mAllItems as a whole inside the runner's work step, so the date popup sees the
        // months of the latest load.
        mAllItems.clear();
        mAllItems.addAll(tmpGroupIssues);

        return tmpSelectedIssues;
    }

    /**
     * An issue is shown only if it has a group, passes the group filter and, when asked, the date
     * filter. An issue whose file type differs from the type selected for its group, and whose dir
     * status is 0, is also hidden when an issue of the selected type exists and its regional issue
     * is missing or has status 0.
     */
    private boolean checkIfIssueCanBeDisplayed(Issue issue, boolean filterByReleaseDate) {
        //no issue or group
        if (issue == null || issue.getGroup() == null) {
            return false;
        }

        // The contains check is a fast path; on a miss the loop below still accepts a group with
        // the same id held as another object.
        if (mCurrentGroup != null
                && mCurrentGroup.type != FAZUserIssuesPolicy.GroupType.AllGroups//if "all" was chosen, do not filter by groups
                && !mCurrentGroup.groups.contains(issue.getGroup())) {
            //match by group id
            boolean matchGroupFilter = false;
            // Compares ids with ==, so the match does not depend on object identity.
            for (Group group : (List<Group>) mCurrentGroup.groups) {
                if (issue.getGroup().getGroupId() == group.getGroupId()) {
                    matchGroupFilter = true;
                    break;
                }
            }
            if (!matchGroupFilter) {
                return false;
            }
        }
        if (filterByReleaseDate) {
            if (mSelectedDates != null && mSelectedDates.size() > 0) {//filter date

                // The issue's year and month are read first, because the same calendar is then
                // overwritten for each selected date; an issue matches a selected date from the
                // same month and year whatever the day.
                yearMonthCalendar.setTime(issue.getReleaseDateFull());
                int filterYear = yearMonthCalendar.get(Calendar.YEAR);
                int filterMonth = yearMonthCalendar.get(Calendar.MONTH);

                boolean found = false;
                for (Date date : mSelectedDates) {
                    yearMonthCalendar.setTime(date);
                    int year = yearMonthCalendar.get(Calendar.YEAR);
                    int month = yearMonthCalendar.get(Calendar.MONTH);
                    if (year == filterYear && month == filterMonth) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
        }
        //hide issues of another type than the selected one
        String issueType = issue.getFiletype();
        // Assumes the app's policy is the FAZ policy; the cast fails otherwise.
        FAZUserIssuesPolicy policy = (FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy();
        String selectedIssueType = policy.getIssueType(FAZUserIssuesPolicy.GroupType.fromGroup(issue.getGroup()));
        // The selected type is looked up per group type, so each group type can have its own
        // preferred file type.
        if (!selectedIssueType.equals(issueType)) {//if not regular issue
            // Only an issue whose dir has status 0 can be hidden here; any other status keeps it
            // visible.
            if (issue.getDir().getStatus() == 0) {

                //an issue of the selected type exists: hide this one unless its regional issue has a non-zero status
                if (FAZUserIssuesPolicy.getIssueWithType(selectedIssueType, issue) != null) {
                    // The regional counterpart decides: the issue stays visible only if that
                    // counterpart exists with a non-zero status.
                    Issue validIssue = FAZUserIssuesPolicy.getRegionalIssue(issue);
                    if (validIssue == null || validIssue.getDir().getStatus() == 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected void loadData(List<?> items) {
        // The first lambda filters the items and updates mAllItems; the second passes the result
        // to the parent's loadData. It returns null only because the callback needs a return
        // value.
        runner.run(() -> loadDataInternal(items), list -> {
            loadDataOnParent(list);
            return null;
        });
    }

    private void loadDataOnParent(List<?> items) {
        // Calls the parent's loadData directly, since calling this class's loadData would start
        // the filtering again in a loop.
        super.loadData(items);
    }

    /**
     * A missing user model loads an empty list, so the grid is cleared rather than left stale.
     */
    private void reloadIssues() {
        UserIssuesModel userModel = App.get().getUserIssuesPolicy().getUserIssuesModel();
        if (userModel == null) {
            loadData(new ArrayList<>());
        } else {
            loadData(userModel.getProcessedIssues());
        }
    }

    private void reloadGroupFilters() {
        // Without app state or PDF places there are no groups to offer, so the filter, the dates
        // and the bar are all reset and shown as empty.
        if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null) {
            mAllGroups = null;
            mCurrentGroup = null;
            notifyGroupsFilterChanged();
            mSelectedDates.clear();
            notifyDatesChanged();
            return;
        }

        // Builds one filter per GroupType by a linear search on the ordinal; the button's name
        // comes from the first group of that type.
        List<GroupFilter> newGroups = new ArrayList<>();
        FAZUserIssuesPolicy.GroupType type;
        for (Group group : FAZUserIssuesPolicy.getMainGroups()) {
            type = FAZUserIssuesPolicy.GroupType.fromGroup(group);
            GroupFilter filter = null;
            for (GroupFilter tmpFilter : newGroups) {
                if (tmpFilter.type.ordinal() == type.ordinal()) {//filter by type
                    filter = tmpFilter;
                    break;
                }
            }
            if (filter == null) {
                filter = new GroupFilter(type,
                        FAZUserIssuesPolicy.displayGroupName(group));
                newGroups.add(filter);
            }
            filter.addGroup(group);
        }
        // The "all" filter is added only when at least one real type exists; it is inserted at
        // index 0, but the sort below sets its final place by the AllGroups ordinal.
        if (newGroups.size() > 0) {//add the "all" filter
            newGroups.add(0, new GroupFilter(FAZUserIssuesPolicy.GroupType.AllGroups, getString(R.string.libAllGroups)));
        }
        //sort filters by types
        Collections.sort(newGroups, new Comparator<GroupFilter>() {
            @Override
            public int compare(final GroupFilter filter1, final GroupFilter filter2) {
                // Orders filters by enum order; ordinals are small, so the subtraction cannot
                // overflow.
                return filter1.type.ordinal() - filter2.type.ordinal();
            }
        });

        mAllGroups = newGroups;

        // Selection order: a type passed in the arguments wins, then a restored type, then the
        // filter already chosen, and finally the first filter.
        if (getArguments() != null && getArguments().getSerializable(ARG_SHOW_GROUP_TYPE) != null) {//update filter to one being passed in arguments
            FAZUserIssuesPolicy.GroupType groupType = (FAZUserIssuesPolicy.GroupType) getArguments().getSerializable(ARG_SHOW_GROUP_TYPE);
            for (GroupFilter filter : mAllGroups) {
                if (filter.type == groupType) {
                    mCurrentGroup = filter;
                    mSelectedDates.clear();
                    notifyDatesChanged();

                    // Drops restored state so it cannot override the type passed in the arguments
                    // on a later reload.
                    mRestoredGroupType = null;
                    mRestoredDates = null;

                    // The argument is consumed once; later calls from setupOnResume or
                    // evAppInitDone keep whatever the user picked since.
                    getArguments().remove(ARG_SHOW_GROUP_TYPE);
                    break;
                }
            }
        } else if (mCurrentGroup == null) {
            // If no rebuilt filter has the restored type, mCurrentGroup stays null and no group
            // filter applies.
            if (mRestoredGroupType != null) {//restore last state
                for (GroupFilter filter : mAllGroups) {
                    if (filter.type == mRestoredGroupType) {
                        mCurrentGroup = filter;
                        //restore dates filter for restored group type
                        mSelectedDates.clear();
                        if (mRestoredDates != null && mRestoredDates.length > 0) {
                            Date date;
                            // Each saved timestamp becomes a Date again; only its year and month
                            // matter when filtering.
                            for (long timestamp : mRestoredDates) {
                                date = new Date(timestamp);
                                mSelectedDates.add(date);
                            }
                        }
                        notifyDatesChanged();
                        break;
                    }
                }
                // Restored state is used only once, whether or not a matching filter was found.
                mRestoredGroupType = null;
                mRestoredDates = null;
            } else {
                if (mAllGroups.size() > 0) {
                    // After sorting, index 0 is the filter with the lowest type ordinal.
                    mCurrentGroup = mAllGroups.get(0);//select first filter by default
                    mSelectedDates.clear();
                    notifyDatesChanged();
                } else {
                    mCurrentGroup = null;
                    mSelectedDates.clear();
                    notifyDatesChanged();
                }
            }
        }

        // Runs on every path, so the bar always reflects the final mAllGroups and mCurrentGroup.
        notifyGroupsFilterChanged();
    }

    /**
     * Does nothing when the filter has the same type as the current one; otherwise clears the
     * dates, because the months on offer depend on the group, and then reloads.
     */
    private void setCurrentGroupFilter(GroupFilter filter) {
        if (mCurrentGroup == null || !mCurrentGroup.equals(filter)) {
            mCurrentGroup = filter;

            notifyGroupsFilterChanged();
            mSelectedDates.clear();
            notifyDatesChanged();

            reloadIssues();
        }
    }

    private void notifyGroupsFilterChanged() {
        // Loops over the holders, not the filters: with three holders and two filters the third
        // button is hidden, and a null mAllGroups hides all of them. It needs the holders from
        // onCreateView.
        for (int i = 0; i < mGroupsFilterHolders.size(); i++) {
            mGroupsFilterHolders.get(i).bind(
                    mAllGroups != null && i < mAllGroups.size() ?
                            mAllGroups.get(i) : null
            );
        }
    }

    private void notifyDatesChanged() {
        // The button shows the multiple-option text when any date is selected, and the all-option
        // text otherwise.
        if (mSelectedDates.size() > 0) {
            mDateButton.setText(R.string.libZeitraumMultipleOption);
        } else {
            mDateButton.setText(R.string.libZeitraumAllOption);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so the toolbar keeps its layout while buttons swap.
     */
    private void updateEditMode() {
        if (getEditMode().isOn()) {
            // Resource flags decide whether the settings and date buttons stay visible during edit
            // mode.
            if (getResources().getBoolean(R.bool.lib_editmode_hide_settings)) {
                mSettingsButton.setVisibility(View.INVISIBLE);
            } else {
                mSettingsButton.setVisibility(View.VISIBLE);
            }
            if (getResources().getBoolean(R.bool.lib_editmode_hide_dates)) {
                mDateButton.setVisibility(View.INVISIBLE);
            } else {
                mDateButton.setVisibility(View.VISIBLE);
            }
            mEditButton.setVisibility(View.INVISIBLE);
            mEditCancelButton.setVisibility(View.VISIBLE);

            mEditDoneButton.setVisibility(View.VISIBLE);
            // Done is enabled only when at least one item is marked.
            if (getEditMode().getMarkedItemCount() > 0) {
                mEditDoneButton.setEnabled(true);
            } else {
                mEditDoneButton.setEnabled(false);
            }
        } else {
            mSettingsButton.setVisibility(View.VISIBLE);
            mDateButton.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.VISIBLE);
            mEditCancelButton.setVisibility(View.INVISIBLE);
            mEditDoneButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Collects the downloaded issues to mark (dir status 3) plus their regional counterparts with
     * the same status, then starts edit mode with those items marked. contains checks keep the
     * list free of duplicates.
     */
    private void onEditModeSelected(LibraryEditModeFragment.EditMode2 mode) {
        if (mode == null) {
            return;
        }
        Date cutoffDate = null;
        List<Issue> toRemove = new ArrayList<>();
        switch (mode) {
            // AllIssues takes every issue in the grid, whatever its release date.
            case AllIssues:
                for (Issue i : (List<Issue>) getAdapter().getIssues()) {
                    if (i.getDir().getStatus() == 3 && !toRemove.contains(i)) {
                        toRemove.add(i);
                    }
                    // mark corresponding issue in other region, if available
                    Issue regional = FAZUserIssuesPolicy.getRegionalIssue(i);
                    if (regional != null && regional.getDir().getStatus() == 3 && !toRemove.contains(regional)) {
                        toRemove.add(regional);
                    }
                }
                break;
            case OlderThan1Month:
            case OlderThan3Months:
            case OlderThan6Months:
            case OlderThan12Months:
                // The OlderThan modes only set a cutoff; the issues are collected in the shared
                // loop below.
                cutoffDate = mode.cutoffDate();
                break;
        }
        if (cutoffDate != null) {
            for (Issue i : (List<Issue>) getAdapter().getIssues()) {
                // Strictly before the cutoff, so an issue released exactly at the cutoff is kept.
                if (i.getReleaseDateFull().before(cutoffDate)) {
                    if (i.getDir().getStatus() == 3 && !toRemove.contains(i)) {
                        toRemove.add(i);
                    }
                    // mark corresponding issue in other region, if available
                    Issue regional = FAZUserIssuesPolicy.getRegionalIssue(i);
                    if (regional != null && regional.getDir().getStatus() == 3 && !toRemove.contains(regional)) {
                        toRemove.add(regional);
                    }
                }
            }
        }

        //select items to remove later
        List<Object> items = getAdapter().getItems();
        // Edit mode starts over the adapter's full item list even when toRemove is empty; then
        // nothing is marked and Done stays disabled.
        getEditMode().startEdit(items);
        for (Issue item : toRemove) {
            getEditMode().markToBeRemoved(item);
        }
    }

    @Override
    public boolean uiEvent(final String ev, final Object data) {
        // Events that arrive while the fragment cannot handle them are reported as unhandled.
        if (!canHandleUIEvent()) return false;
        if (ev.equals("evAppInitDone")) {
            reloadGroupFilters();
            return true;
        } else if (ev.equals("evChangeLibaryDates")) {
            mSelectedDates.clear();
            if (data != null) {
                // The data is expected to be a list of dates; null clears the date filter.
                mSelectedDates.addAll((List<Date>) data);
            }
            notifyDatesChanged();
            reloadIssues();
            return true;
        } else if (ev.equals("evChangeEditMode")) {
            // Data of any other type falls through to the parent's uiEvent.
            if (data instanceof LibraryEditModeFragment.EditMode2) {
                onEditModeSelected((LibraryEditModeFragment.EditMode2) data);
                return true;
            }
        } else if (ev.equals("evEditModeStateChanged") && getEditMode() == data) {
            updateEditMode();
            getAdapter().updateItems();
            return true;
        } else if (ev.equals("evLibDateFilterDismiss")) {
            // Resets the pressed look that onClick set when it opened the date popup.
            mDateButton.setActivated(false);
            return true;
        } else if (ev.equals("evPayLibPurchaseSuccess")) {
            // The data is cast to PurchaseTag without a type check; a tag without a document only
            // consumes the event.
            PurchaseTag tag = (PurchaseTag) data;
            if (tag.mDoc != null) {
                App.get().getIssueActionPolicy().downloadIssue(tag.mDoc, this);
            }
            return true;
        }
        // Every event not handled above goes to the parent.
        return super.uiEvent(ev, data);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the grid, toolbar and group bar, then reads back any saved filter state;
        // reloadGroupFilters applies it later.
        View v = inflater.inflate(R.layout.fragment_library, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.libGrid);
        int horizontalOffset = getResources().getDimensionPixelSize(R.dimen.lib_item_margin_horizontal);
        int verticalOffset = getResources().getDimensionPixelSize(R.dimen.lib_item_margin_vertical);
        // Spacing between grid items comes from the horizontal and vertical margin resources.
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(horizontalOffset, verticalOffset));
        mRecyclerView.setAdapter(mAdapter);

        mDateButton = (Button) v.findViewById(R.id.libZeitraumBtn);
        mDateButton.setOnClickListener(this);
        mEditButton = v.findViewById(R.id.libEditBtn);
        mEditButton.setOnClickListener(this);
        mEditCancelButton = v.findViewById(R.id.libEditCancelBtn);
        mEditCancelButton.setOnClickListener(this);
        mEditDoneButton = v.findViewById(R.id.libEditConfirmBtn);
        mEditDoneButton.setOnClickListener(this);
        mSettingsButton = v.findViewById(R.id.libSettingsBtn);
        mSettingsButton.setOnClickListener(this);

        ViewGroup groupsContainer = (LinearLayout) v.findViewById(R.id.libGroupsFilterContainer);
        mGroupsFilterHolders = new ArrayList<>();

        View groupFilterView;
        // The number of group buttons is fixed by the children declared in the layout.
        for (int i = 0; i < groupsContainer.getChildCount(); i++) {
            groupFilterView = groupsContainer.getChildAt(i);
            mGroupsFilterHolders.add(new GroupFilterViewHolder(groupFilterView));
        }

        // State kept from onDestroyView takes precedence over the instance-state bundle, which
        // covers a view recreated without a saved bundle.
        if (savedInstanceState != null && savedState == null) {
            savedState = savedInstanceState.getBundle("state");
        }
        //restore filters in group filter bar
        if (savedState != null) {
            int typeInt = savedState.getInt(SAVED_CURRENT_FILTER, -1);
            if (typeInt > -1) {
                // Indexes by ordinal, so this relies on the GroupType enum keeping its order
                // between save and restore.
                mRestoredGroupType = FAZUserIssuesPolicy.GroupType.values()[typeInt];
            }
            mRestoredDates = savedState.getLongArray(SAVED_CURRENT_DATES);
            // Clears the keys once read so the same values are not applied twice.
            savedState.remove(SAVED_CURRENT_FILTER);
            savedState.remove(SAVED_CURRENT_DATES);
        }
        // Nulled so onSaveInstanceState writes the live filter state while the view exists.
        savedState = null;

        return v;
    }

    private FAZUserIssuesPolicy.GroupType mRestoredGroupType = null;
    private long[] mRestoredDates = null;

    private Bundle savedState = null;

    /**
     * Captures the current type ordinal, if any, and the selected dates as millisecond values; an
     * empty date list is still stored, as an empty array.
     */
    private Bundle saveState() {
        Bundle args = new Bundle();
        //save group filter
        if (mCurrentGroup != null && mCurrentGroup.type != null) {
            args.putInt(SAVED_CURRENT_FILTER, mCurrentGroup.type.ordinal());
        }
        long[] currentDates = new long[mSelectedDates.size()];
        for (int i = 0; i < mSelectedDates.size(); i++) {
            currentDates[i] = mSelectedDates.get(i).getTime();
        }
        args.putSerializable(SAVED_CURRENT_DATES, currentDates);

        return args;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // While the view is destroyed, savedState holds what onDestroyView captured, and that is
        // saved in place of the cleared fields.
        outState.putBundle("state", savedState == null ? saveState() : savedState);
    }

    @Override
    public void onClick(View view) {
        if (view == mSettingsButton) {
            SettingsIssueDownloadFragment settings = new SettingsIssueDownloadFragment();
            getNavigationFragment().pushFragment(settings, this, true);
        } else if (view == mEditButton) {
            LibraryEditModeFragment fragment = new LibraryEditModeFragment();
            Bundle args = new Bundle();
            // Passes the release time of the last downloaded issue in milliseconds; the key is
            // left out when none is downloaded.
            Issue lastIssue = getAdapter().getLastDownloadedIssue();
            if (lastIssue != null) {
                args.putLong("argLastIssueDate", lastIssue.getReleaseDateFull().getTime());
            }
            fragment.setArguments(args);
            // The popup is placed at the end of and below the edit button and given a fixed width;
            // Integer.MIN_VALUE is passed for the vertical size.
            fragment.setPositionXStickyTo(mEditButton, Gravity.END, getResources().getDimensionPixelOffset(R.dimen.kiosk_popup_offset), getResources().getDimensionPixelSize(R.dimen.lib_edit_popup_width));
            fragment.setPositionYStickyTo(mEditButton, Gravity.BOTTOM, getResources().getDimensionPixelOffset(R.dimen.kiosk_popup_offset), Integer.MIN_VALUE);
            fragment.show(getActivity().getSupportFragmentManager(), "LibraryEditModePopup");
            FAZTrackingManager.get().trackArchiveClick("edit");
        } else if (view == mEditDoneButton) {
            getEditMode().done();
            FAZTrackingManager.get().trackArchiveClick("edit-done");
        } else if (view == mEditCancelButton) {
            getEditMode().cancel();
            FAZTrackingManager.get().trackArchiveClick("edit-cancel");
        } else if (view == mDateButton) {
            // Stays activated until the popup's dismiss event resets it.
            mDateButton.setActivated(true);
            LibraryDateFilterFragment fragment = new LibraryDateFilterFragment();
            // setIssues returns a row count, and one row is added for the all option. For example,
            // 5 rows with an item height of 48, top padding 8 and bottom padding 8 give 6*48+16 =
            // 304 px before capping.
            int height = fragment.setIssues(mAllItems, mSelectedDates);
            height += 1;//"all option"
            Resources res = getResources();
            height = height * res.getDimensionPixelSize(R.dimen.popup_item_height) + res.getDimensionPixelSize(R.dimen.popup_padding_top) + res.getDimensionPixelSize(R.dimen.popup_padding_bottom);
            int maxHeight = res.getDimensionPixelSize(R.dimen.kiosk_popup_height);
            int[] mDateButtonWindowLocation = new int[2];
            mDateButton.getLocationInWindow(mDateButtonWindowLocation);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The space below the button: screen height minus the button's top, the button's own
            // height and twice the popup offset; for example, 1000 - (2*10 + 600) - 50 = 330 px.
            int maxVisibleHeight = metrics.heightPixels
                    - (2 * (int) getResources().getDimension(R.dimen.kiosk_popup_offset) + mDateButtonWindowLocation[1])
                    - mDateButton.getMeasuredHeight();
            // The height is capped first by the popup's fixed maximum, then by the space on
            // screen, so with a maximum of 400 and 330 px visible the 304 px popup keeps 304.
            if (height > maxHeight) {
                height = maxHeight;
            }
            if (height > maxVisibleHeight) {
                height = maxVisibleHeight;
            }

            fragment.setAnchorView(mDateButton, height);
            fragment.show(getActivity().getSupportFragmentManager(), "LibraryDatePopup");
            FAZTrackingManager.get().trackArchiveClick("zeitraum");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These two events are registered on every resume, unlike those in setupOnResume.
        EV.register("evLibDateFilterDismiss", this);
        EV.register("evPayLibPurchaseSuccess", this);
        FAZTrackingManager.get().trackView("Meine Ausgaben");
    }

    @Override
    protected void setupOnResume() {
        // Registers the events this screen handles, creates a fresh accumulator and rebuilds the
        // filters before the parent's setup runs.
        EV.register("evAppInitDone", this);
        EV.register("evChangeLibaryDates", this);
        EV.register("evChangeEditMode", this);

        mLoader = new IssueEventAccumulator();
        reloadGroupFilters();

        super.setupOnResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The filter state is captured when the view goes away, so it survives until the next
        // onCreateView.
        savedState = saveState();
        // Cleans up the filtering runner along with the view.
        runner.cleanUp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // An active edit mode handles the back press first; otherwise the parent decides.
        if (getEditMode().handleBackPressed()) return true;
        return super.handleBackPressed();
    }

    /**
     * Library cells show a long German date, half transparency for issues that are not downloaded,
     * and the large cover.
     */
    public class LibraryIssueItemViewHolder extends BaseIssueItemViewHolder {

        LibraryIssueItemViewHolder(View v, P4PBaseMyIssuesFragment fragment) {
            super(v, fragment);
        }

        @Override
        protected void setupDate(TextView dateView) {
            // Formats the release date as a German weekday, day, month name and year, using the
            // GMT formatter.
            SimpleGMTDateFormat sdf = new SimpleGMTDateFormat("EEE, dd. MMMM yyyy", Locale.GERMAN);
            dateView.setText(sdf.format(mIssue.getReleaseDateFull()));
        }

        @Override
        protected float getAlphaForNotDownloaded() {
            // Cells of issues that are not downloaded are drawn at half opacity.
            return 0.5f;
        }

        @Override
        protected boolean loadBigCover() {
            return true;
        }
    }
}
