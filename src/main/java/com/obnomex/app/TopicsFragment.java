/*
 * Shows topic or author folders in a RecyclerView, chosen by the ARG_AUTHORS argument, fed by a
 * topic-monitor query from FAZTMGSManager. onResume registers for events, restores the manager's
 * last query and calls reloadContent, which queries again only when the cached query cannot be
 * reused. Results then arrive through uiEvent and are bound to the adapter. updateEmptyState picks
 * whether the progress, empty or list view shows, and reports view tracking. A settings mode,
 * stored as the close button's visibility, swaps the header text for marked/unmarked toggles that
 * steer filterItems for the search suggestion child fragment.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.tmgs.FAZTMGSItemViewHolder;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tmgs.FAZTMGSTopicAdapter;
import com.obnomex.app.tmgs.FAZTMGSTopicQuery;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFragment;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.List;

public class TopicsFragment extends TMGSFragment implements EvReceiver, SearchSuggestionFragment.SearchSuggestionFilter, View.OnClickListener {
    /**
     * Boolean argument key read by isAuthors; when it or the whole arguments bundle is missing,
     * the fragment shows topics.
     */
    public static final String ARG_AUTHORS = "ARG_AUTHORS";

    protected View mRootView;
    protected FAZTMGSTopicAdapter mAdapter;
    protected RecyclerView mRecycler;
    protected FAZTMGSTopicQuery mCurrQuery;
    protected long mLastReloadRequestTimestampMillis = 0;
    protected View mProgressView;
    protected View mEmptyView;
    /**
     * Null means nothing has been reported since the last onPause, so the next trackView reports.
     * Otherwise it holds the success value last sent, so a new report goes out only when that
     * value flips.
     */
    private Boolean lastTrackedState = null;
    /**
     * Set between onResume and onPause; trackView reports only while this is true.
     */
    private boolean mVisible = false;

    protected TextView mHeaderTextView;
    protected View mHeaderFilterView; // contains the views shown in settings mode
    protected View mSettingsCloseBtn;
    protected View mMarkedItemsBtn;
    protected View mUnmarkedItemsBtn;

    //----------------------------------------------------------------------------------------------

    private FAZTMGSManager getTMGSManager() {
        return FAZTMGSManager.get();
    }


    //----------------------------------------------------------------------------------------------

    private void performQuery() {
        // Reuses the current query's filter so a re-run keeps the active filter; the default group
        // filter is used only when no query exists yet.
        TMGSFilter filter = null;
        if (mCurrQuery != null) {
            filter = mCurrQuery.getFilter();
        } else {
            filter = createDefaultFilter(); // default filter
        }

        // The new query replaces mCurrQuery before loading, so uiEvent's topic comparison accepts
        // the results of this request.
        mCurrQuery = getTMGSManager().getTopicMonitor(filter, isAuthors(), true);
        mLastReloadRequestTimestampMillis = mCurrQuery.getTimestampMillis();
        mCurrQuery.loadFromServerAndCache(isAuthors() ? "TOPIC_MONITOR_GET_AUTHORS" : "TOPIC_MONITOR_GET_TOPICS");

    }

    /**
     * Does nothing until the app session has started. It queries when there is no query, the query
     * failed, or it has no response or topics. It also queries when the topics differ from the
     * manager's current folders for this mode; otherwise the existing data is kept and no request
     * is made.
     */
    private void reloadContent() {
        if (!getTMGSManager().getAppCallback().isAppSessionStarted()) {
            return;
        }

        List<TMGSTopicFolder> topics = getTMGSManager().getTopicFolders(isAuthors());
        if (mCurrQuery == null || !mCurrQuery.isSuccess() || mCurrQuery.getResponse() == null
                || mCurrQuery.getTopics() == null
                || !mCurrQuery.getTopics().equals(topics)) {
            performQuery();
        }
    }

    /**
     * The selected toggle is the disabled one (see onClick). Outside settings mode this is always
     * false, so filterItems then keeps only unmarked items.
     */
    private boolean showMarkedItems() {
        if (!getSettingsMode()) {
            return false; // default
        }
        return !mMarkedItemsBtn.isEnabled();
    }

    protected TMGSFilter createDefaultFilter() {
        return new TMGSFilter.Builder()
                .matchUsersSelectedGroups()
                .build();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View itemView, int viewType) {
        return new FAZTMGSItemViewHolder(adapter, itemView, viewType, true);
    }

    //----------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_topics, container, false);
        // Settings mode is read from mSettingsCloseBtn's visibility, so getSettingsMode,
        // setSettingsMode and updateEmptyState need these views and must not run before
        // onCreateView.
        mAdapter = new FAZTMGSTopicAdapter(this);
        mRecycler = mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);
        mEmptyView = mRootView.findViewById(R.id.tmgsEmptyView);
        mProgressView = mRootView.findViewById(R.id.tmgsProgressView);
        mHeaderTextView = mRootView.findViewById(R.id.topics_info_text);
        mHeaderFilterView = mRootView.findViewById(R.id.topics_filter);
        mMarkedItemsBtn = mRootView.findViewById(R.id.topics_filter_markedBtn);
        mMarkedItemsBtn.setOnClickListener(this);
        mUnmarkedItemsBtn = mRootView.findViewById(R.id.topics_filter_unmarkedBtn);
        mUnmarkedItemsBtn.setOnClickListener(this);
        mSettingsCloseBtn = mRootView.findViewById(R.id.topics_settings_closeBtn);
        mSettingsCloseBtn.setOnClickListener(this);
        return mRootView;
    }

    @Override
    public void onLoadMoreTriggered(int groupId) {
        // Ignored when no query exists; otherwise groupId is used as an adapter position to find
        // the folder whose next subset is loaded into the current query.
        if (mCurrQuery == null) {
            return;
        }
        getTMGSManager().getAppCallback().noNetworkForTMGSAction();
        TMGSTopicFolder topic = mAdapter.getFolderForPosition(groupId);
        mCurrQuery.loadNextSubset(topic);
    }

    /**
     * Returns null unless the parent is a NavigationFragment, so callers must check for null.
     */
    public NavigationFragment getNavigationFragment() {
        if (getParentFragment() instanceof NavigationFragment) {
            return (NavigationFragment) getParentFragment();
        }
        return null;
    }


    //----------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        // TMGS is initialised before any call into the manager below.
        FAZApp.get().initTmgs();

        super.onResume();
        mVisible = true;

        // Each string id registered here is handled in uiEvent.
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);
        EV.register("EV_TOPIC_FOLDERS_STATE_CHANGED", this);
        EV.register("ISSUES_TYPE_CHANGED", this);

        // The adapter mode is set before any data source is bound.
        mAdapter.setAuthor(isAuthors());

        // Restores this mode's last query so cached results show at once; it is bound only when
        // successful with a response, and reloadContent then decides whether to query again.
        mCurrQuery = getTMGSManager().getLastTmQuery(isAuthors());
        if (mCurrQuery != null && mCurrQuery.isSuccess() && mCurrQuery.getReponse() != null) {
            mAdapter.setDataSource(mCurrQuery);
        }

        reloadContent();
        updateHeader();
        updateEmptyState();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();

        // Clearing lastTrackedState makes the next visible update report again, and leaving
        // settings mode means the fragment returns in normal mode.
        mVisible = false;
        this.lastTrackedState = null;
        setSettingsMode(false);
    }

    private void trackView() {
        // Success means the current query has at least one topic. Example: state null and success
        // true gives a report; true again is skipped; false then gives a report.
        boolean success = mCurrQuery != null && mCurrQuery.getTopics() != null && mCurrQuery.getTopics().size() != 0;
        if (mVisible && (lastTrackedState == null || lastTrackedState != success)) {
            this.lastTrackedState = success;
            if (isAuthors()) {
                FAZTrackingManager.get().trackAuthorsView(success);
            } else {
                FAZTrackingManager.get().trackTopicsView(success);
            }
        }
    }

    /**
     * Saves nothing; onResume rebuilds the state from the manager's last query.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    //----------------------------------------------------------------------------------------------


    @Override
    public boolean uiEvent(String idString, Object arg) {
        // Returns false only when the base class refuses the event; every other id, matched or
        // not, returns true.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (idString.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery arg1 = (TMGSQuery) arg;
            if (arg1.getType() == TMGSQuery.TYPE.TOPIC_MONITOR_GET && arg1 instanceof FAZTMGSTopicQuery) {
                FAZTMGSTopicQuery tmQuery = (FAZTMGSTopicQuery) arg1;
                // Only results for the same mode whose topics equal the current query's topics are
                // taken, so results for an older folder list are dropped. mCurrQuery is replaced
                // even on failure so the empty state reflects it.
                if (tmQuery.isAuthors() == isAuthors() && mCurrQuery != null && mCurrQuery.getTopics().equals(tmQuery.getTopics())) {
                    mCurrQuery = tmQuery;
                    if (arg1.isSuccess() && arg1.getReponse() != null) {
                        mAdapter.setDataSource(mCurrQuery);
                        updateEmptyState();
                    } else {
                        updateEmptyState();
                    }
                }
            }
        } else if (idString.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            reloadContent();
        } else if (idString.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")) {
            reloadContent();
        } else if (idString.equals("ISSUES_TYPE_CHANGED")) {
            // Re-runs the query with its current filter, but only if a query with a filter exists.
            if (mCurrQuery != null && mCurrQuery.getFilter() != null) {
                performQuery();
            }
        }

        return true;
    }

    protected void updateEmptyState() {
        // Checks run in order. With no folders at all the progress view shows. In settings mode,
        // or with no topics, the empty view shows with the filter toggles or the header text. With
        // displayed items or adapter rows the list shows; otherwise the query is still pending and
        // progress shows.
        if (getTMGSManager().getTopicFolders() == null) {
            mEmptyView.setVisibility(View.INVISIBLE);
            mRecycler.setVisibility(View.INVISIBLE);
            mProgressView.setVisibility(View.VISIBLE);
        } else if (getSettingsMode() || mCurrQuery == null || mCurrQuery.getTopics() == null || mCurrQuery.getTopics().size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);

            if (getSettingsMode()) {
                mHeaderTextView.setVisibility(View.GONE);
                mHeaderFilterView.setVisibility(View.VISIBLE);
            } else {
                mHeaderTextView.setVisibility(View.VISIBLE);
                mHeaderFilterView.setVisibility(View.GONE);
            }

            mRecycler.setVisibility(View.INVISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
        } else if ((mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().getDisplayedItems().size() > 0)
                || mAdapter.getItemCount() > 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
            mRecycler.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
            mRecycler.setVisibility(View.INVISIBLE);
            mProgressView.setVisibility(View.VISIBLE);
        }

        // Tracks after every state update; lastTrackedState keeps repeats from being reported.
        if (mVisible) {
            trackView();
        }
    }


    @Override
    public List<TMGSTopicFolder> filterItems(List<TMGSTopicFolder> items) {
        // Returns null for null input. Otherwise it keeps items matching this mode whose marked
        // state, meaning the manager has a folder for their clean phrase, equals showMarkedItems.
        // Example: in normal mode showMarkedItems is false, so only phrases without a folder are
        // kept.
        if (items == null) {
            return null;
        }

        List<TMGSTopicFolder> result = new ArrayList<>();
        FAZTMGSManager manager = FAZTMGSManager.get();

        for (TMGSTopicFolder i : items) {
            if (FAZTMGSManager.isAuthorTopic(i) != isAuthors()) {
                continue;
            }

            // check if marked as Preferred
            TMGSTopicFolder folder = manager.getTopicFolderByPhrase(i.getCleanPhrase());
            if (showMarkedItems() == (folder != null)) {
                // show when already tagged AND we show tagged
                // or when not tagged AND we do not show tagged
                result.add(i);
            }
        }

        return result;
    }

    public boolean getSettingsMode() {
        // Settings mode has no field of its own; the close button's visibility is its only state.
        return mSettingsCloseBtn.getVisibility() == View.VISIBLE;
    }

    public void setSettingsMode(boolean value) {
        mSettingsCloseBtn.setVisibility(value ? View.VISIBLE : View.GONE);

        // Entering resets the toggles so the unmarked one is disabled, which means selected.
        // Leaving keeps the buttons as they are, but showMarkedItems then ignores them.
        if (value) {
            // reset
            mMarkedItemsBtn.setEnabled(true);
            mUnmarkedItemsBtn.setEnabled(false);
        }

        updateEmptyState();
    }

    @Override
    public void onClick(View view) {

        if (view == mSettingsCloseBtn) {
            setSettingsMode(false);
        } else if (view == mMarkedItemsBtn) {
            // Pressing a toggle disables it and enables the other, so one is always selected; the
            // suggestions are refreshed so filterItems runs again.
            mMarkedItemsBtn.setEnabled(false);
            mUnmarkedItemsBtn.setEnabled(true);
            updateSuggestions();
        } else if (view == mUnmarkedItemsBtn) {
            mUnmarkedItemsBtn.setEnabled(false);
            mMarkedItemsBtn.setEnabled(true);
            updateSuggestions();
        }
    }


    private void updateSuggestions() {
        // Does nothing when no suggestion fragment sits in that container.
        SearchSuggestionFragment fragment = (SearchSuggestionFragment) getChildFragmentManager().findFragmentById(R.id.search_suggestions);
        if (fragment != null) {
            fragment.refreshContent();
        }
    }

    private void updateHeader() {
        if (mHeaderTextView != null) {
            if (isAuthors()) {
                mHeaderTextView.setText(R.string.authors_suggestion_header);
            } else {
                mHeaderTextView.setText(R.string.topics_suggestion_header);
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Back only closes settings mode and is consumed; otherwise it is passed on.
        if (getSettingsMode()) {
            setSettingsMode(false);
            return true; // back press dismisses settings but is consumed
        }

        return false;
    }

    public boolean isAuthors() {
        return getArguments() != null ? getArguments().getBoolean(ARG_AUTHORS, false) : false;
    }

}
