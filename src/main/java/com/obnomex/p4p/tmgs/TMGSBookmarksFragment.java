/*
 * Shows the user's bookmarks as a list, lets them filter it and delete a chosen selection, and
 * keeps the list current by listening for events. onCreateView inflates the layout, builds the
 * adapter and filter controller, and seeds the filter from a static field that all instances
 * share. onResume attaches the recycler, registers for three events, restores the last bookmarks
 * query and starts a save, sync and reload. A filter change starts a new query whose result
 * arrives in uiEvent, which swaps the adapter's data and calls setEmptyState to pick the
 * no-bookmarks, no-results or list layout. Delete mode swaps the toolbar buttons and collects
 * marked items until the user confirms in a dialog.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

import java.util.Date;
import java.util.List;

public class TMGSBookmarksFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EvReceiver, TMGSFilterController.Callback {
    public static final String FRAGMENT_TAG = "TMGSBookmarksFragment";

    protected View mRootView;
    protected SwitchCompat mHeadersOnlySwitch;
    protected View mSmSwitchBar, mTopSeparator;
    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;
    protected View mDeleteActivate;
    protected TextView mDeleteMarkAll;
    protected View mDeleteCancel;
    protected View mDeleteConfirm;
    protected AppBarLayoutScrollLock mAppBarScrollLock;

    protected TMGSAdapter mAdapter;
    protected TMGSFilterController mFilterController;

    protected RecyclerView mRecycler;
    protected TMGSQuery mCurrQuery;
    /**
     * Static, so the last filter outlives this fragment instance. onCreateView seeds it from the
     * default bookmarks filter only while it is null, and onFiltersChanged and onResume overwrite
     * it.
     */
    protected static TMGSFilter mRunPersistedFilter;
    /**
     * Set by reloadContent from the query it has just started.
     */
    protected long mLastReloadRequestTimestampMillis = 0;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);

        mAdapter = getTMGSAdapter();
        mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);
        mFilterController.setTMGSFilterControllerDataProvider(createDataProvider());
        // The default filter is taken only when nothing has been persisted yet and the manager
        // exists. Otherwise the controller gets whatever is stored, which can still be null.
        if (mRunPersistedFilter == null) {
            if (TMGSManager.get() != null) {
                mRunPersistedFilter = TMGSManager.get().getAppCallback().getDefaultBookmarksFilter();
            }
        }

        mFilterController.setFilter(mRunPersistedFilter, false);

        mHeadersOnlySwitch = mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The switch may be absent from the layout. In that case compact mode is forced off and
        // this listener is never attached.
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        } else {
            mAdapter.setCompactItemsMode(false);
        }

        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);

        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        mDeleteActivate = mRootView.findViewById(R.id.tmgsFilterBtnDelete);
        mDeleteActivate.setOnClickListener(this);

        mDeleteMarkAll = mRootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        mDeleteMarkAll.setOnClickListener(this);
        // The three delete-mode buttons start hidden and are shown only when the delete-activate
        // button is clicked.
        mDeleteMarkAll.setVisibility(View.INVISIBLE);

        mDeleteCancel = mRootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        mDeleteCancel.setOnClickListener(this);
        mDeleteCancel.setVisibility(View.INVISIBLE);

        mDeleteConfirm = mRootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        mDeleteConfirm.setOnClickListener(this);
        mDeleteConfirm.setVisibility(View.INVISIBLE);

        return mRootView;
    }

    protected TMGSFilterControllerDataProvider createDataProvider() {
        return new TMGSBookmarksDataProvider();
    }

    public TMGSAdapter getTMGSAdapter() {
        return new TMGSAdapter(this);
    }

    /**
     * This returns false here, so setEmptyState shows and hides the recycler itself. An override
     * returning true leaves the recycler's visibility alone.
     */
    public boolean externalTMGSRecyclerView() {
        return false;
    }

    /**
     * Looked up again from the root view on every call. onResume stores the result in mRecycler,
     * which setEmptyState dereferences when the recycler is not external.
     */
    public RecyclerView getTMGSRecyclerView() {
        return mRootView.findViewById(R.id.tmgsRecyclerView);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void hideKeyboard() {
        // do nothing
    }

    @Override
    public void onResume() {
        super.onResume();

        // The recycler must be assigned before setEmptyState runs below, because setEmptyState
        // changes mRecycler's visibility.
        mRecycler = getTMGSRecyclerView();
        setupRecyclerView(mRecycler);

        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EV.register("EV_TMGS_ITEM", this);
        EV.register("EV_BOOKMARKS_SYNC_STATUS_CHANGED", this);

        mCurrQuery = TMGSManager.get() != null ? TMGSManager.get().getLastBookmarksQuery() : null;

        // With no manager, no previous query or no response, only the empty layout is shown and
        // the adapter gets no data source.
        if (mCurrQuery == null || mCurrQuery.getReponse() == null) {
            setEmptyState(true);
        } else {
            // The empty flag depends on whether the stored bookmark list is empty, not on the
            // query. With bookmarks present, setEmptyState then chooses between the no-results
            // layout and the list from the query's article items.
            setEmptyState(TMGSManager.get() == null || TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
            mAdapter.setDataSource(mCurrQuery);
            if (mCurrQuery.getReponse().getFilter() != null) {
                // A filter carried by the last response replaces the persisted one, so the
                // controller shows the filter the list was loaded with.
                mRunPersistedFilter = mCurrQuery.getReponse().getFilter();
                mFilterController.setFilter(mCurrQuery.getReponse().getFilter(), false);
            }
        }

        if (TMGSManager.get() != null) {
            // Bookmarks are saved and synced on every resume. Their list is asked for from the server
            // once the model that saveAndSync rebuilds on the serial executor is in place.
            TMGSManager.get().getAppCallback().getBookmarksIO().saveAndSync();
            // The executor task only posts back to the UI thread. As a result,
            // loadBookmarksOnStart runs on the UI thread after the tasks queued earlier on that
            // executor.
            App.get().getP4PSerialExecutor().execute(() -> App.get().runOnUiThread(() -> TMGSManager.get().loadBookmarksOnStart(true)));
            // The app bar scroll lock is obtained only on smartphones. Elsewhere it stays null,
            // and setEmptyState skips every lockScrolling call.
            if (TMGSManager.get().getAppCallback().isSmartphone()) {
                mAppBarScrollLock = getAppBarScrollLock();
            }
        }


    }

    @Nullable
    protected AppBarLayoutScrollLock getAppBarScrollLock() {
        return AppBarLayoutScrollLock.obtain((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
    }

    @Override
    public void onFiltersChanged(TMGSFilter filter) {

        // With no network the controller is rolled back to its previous filter, if it has one, and
        // nothing reloads. Otherwise the new filter is persisted and a fresh bookmarks query is
        // started.
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
            if (mFilterController.getPreviousFilter() != null) {
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }
        } else {
            mRunPersistedFilter = filter;
            reloadContent();
        }
    }

    private void reloadContent() {
        // The query uses the controller's current filter. Its result comes back later through
        // EV_QUERY_RESULT_SET_UPDATED, which uiEvent handles.
        TMGSQuery query = TMGSManager.get().getBookmarks(mFilterController.getCurrentFilter());
        mLastReloadRequestTimestampMillis = query.getTimestampMillis();
        query.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }

    @Override
    public void onLoadMoreTriggered(int lastVisibleItemPosition) {
        // There is nothing to page through until a query exists.
        if (mCurrQuery == null) {
            return;
        }

        TMGSManager.get().getAppCallback().noNetworkForTMGSAction();
        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mHeadersOnlySwitch) {
            mAdapter.setCompactItemsMode(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Entering delete mode hides the four filter buttons and shows mark-all, confirm and
        // cancel. Confirm starts disabled because the marked items are cleared just below.
        if (v == mDeleteActivate) {
            mDeleteModeActive = true;

            viewINVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
            viewVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);

            mDeleteConfirm.setEnabled(false);

            mMarkedForDelete.clear();
            // Rebinds every row so the list reflects the change of mode.
            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        } else if (v == mDeleteMarkAll) {
            // Mark-all works as a toggle. If fewer items are marked than the response holds, all
            // of them are added; otherwise, or when there is no response, the marks are cleared.
            // For example, with 5 items and 2 marked, the 5 items are added; pressing again then
            // clears the marks.
            if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().getArticleItems() != null && mCurrQuery.getReponse().getArticleItems().size() > mMarkedForDelete.size()) {
                mMarkedForDelete.addAll(mCurrQuery.getReponse().getArticleItems());
            }
            else {
                mMarkedForDelete.clear();
            }
            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        } else if (v == mDeleteCancel) {
            deactivateDeleteMode();
        } else if (v == mDeleteConfirm) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
            alert.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removal runs only after the Yes button is pressed. It must come before
                    // deactivateDeleteMode, which clears mMarkedForDelete, the same collection
                    // passed here.
                    TMGSManager.get().removeBookmarksForItems(mMarkedForDelete);
                    deactivateDeleteMode();
                }
            });

            // No closes the dialog and changes nothing, so delete mode stays active.
            alert.setNegativeButton(R.string.no, null);
            alert.create().show();
        }
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean uiEvent(String type, Object event) {
        // When canHandleUIEvent is false, the event is declined with false. Otherwise every event
        // type, handled or not, returns true.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (type.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery query = (TMGSQuery) event;
            // Results of other query types are acknowledged but leave this screen untouched.
            if (query.getType() != TMGSQuery.TYPE.BOOKMARKS_ORGANIZE) {
                return true;
            }

            if (query.isSuccess() && query.getReponse() != null) {
                // A successful response becomes the current query. Only when updateMarkedItems
                // reports a change are the delete-mode buttons refreshed.
                mCurrQuery = query;

                mAdapter.setDataSource(mCurrQuery);
                if (updateMarkedItems(mCurrQuery.getReponse().getArticleItems())) {
                    updateDeleteModeBtns();
                }

                setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
            } else if (mCurrQuery != null) {
                //reset to previous state
                TMGSFilter filter = mCurrQuery.getFilter();

                // On failure the controller is reset to the filter of the last good query, falling
                // back to that query's response filter. This keeps the filter matching the list
                // still on screen.
                if (filter == null && mCurrQuery.getReponse() != null) {
                    filter = mCurrQuery.getReponse().getFilter();
                }

                if (filter != null) {
                    mFilterController.setFilter(filter, false);
                }
            }
        } else if (type.equals("EV_TMGS_ITEM")) {
            // remove the matching item from the list and drop its bookmark
            if (event instanceof TMGSItem) {
                TMGSItem myItem = (TMGSItem) event;
                // Scans the adapter's items linearly and acts only on the first item whose
                // non-null gs id matches. That row is removed and its bookmark is dropped through
                // the manager.
                for (int i=0;i<mAdapter.mItems.size();i++) {
                    TMGSItem item = mAdapter.mItems.get(i);
                    if (item.getGsId() != null && item.getGsId().equals(myItem.getGsId())) {
                        mAdapter.removeItem(i);
                        TMGSManager.get().removeBookmark(item.mBookmark, true);
                        break;
                    }
                }
            }
        } else if (type.equals("EV_BOOKMARKS_SYNC_STATUS_CHANGED")) {
            if (TMGSManager.get() != null && TMGSManager.get().getAppCallback() != null) {
                // The payload is the Boolean posted by TMGSBookmarksIO.updateSyncStatus, so true
                // locks item dragging while a sync runs. Rows are rebound only when the lock state
                // actually flips.
                boolean val = (Boolean) event;
                boolean changed = val != mAdapter.isItemDragLocked();
                mAdapter.setItemDragLocked(val);
                if (changed) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        return true;
    }

    /**
     * true shows the no-bookmarks text, hides the options, hides the recycler and locks app bar
     * scrolling. false with no article items shows the no-results text and keeps the options
     * visible so the filter can be changed. false with items shows the list, switch bar and
     * separator and restores scrolling.
     */
    public void setEmptyState(boolean isEmpty) {
        if (isEmpty) {
            viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewVISIBLE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
            viewGONE(mRootView, R.id.p4p_tmgs_options_container);

            viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);

            mEmptyInfoText.setVisibility(View.GONE);
            if (!externalTMGSRecyclerView()) {
                mRecycler.setVisibility(View.INVISIBLE);
            }
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            }
            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.INVISIBLE);
            }
            if (mAppBarScrollLock != null) {
                mAppBarScrollLock.lockScrolling(true, true);
            }
        } else {
            if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems().size() <= 0) {
                mEmptyInfoText.setVisibility(View.GONE);
                if (mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.GONE);
                    // This assumes the headers-only switch exists whenever the switch bar does.
                    mHeadersOnlySwitch.setVisibility(View.GONE);
                }

                viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);

                viewVISIBLE(mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
                viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);



                viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);

                if (mAppBarScrollLock != null) {
                    mAppBarScrollLock.lockScrolling(true, true);
                }
            } else {
                viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);
                viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
                mEmptyInfoText.setVisibility(View.INVISIBLE);
                if (!externalTMGSRecyclerView()) {
                    mRecycler.setVisibility(View.VISIBLE);
                }
                if (mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }
                if (mTopSeparator != null) {
                    mTopSeparator.setVisibility(View.VISIBLE);
                }
                if (mAppBarScrollLock != null) {
                    mAppBarScrollLock.lockScrolling(false, true); // restore scrolling
                }
            }
        }
    }

    @Override
    public void setItemMarkedForDelete(TMGSItem item, boolean marked) {
        // After the base class records the mark, the rows are rebound and the confirm and mark-all
        // buttons are updated.
        super.setItemMarkedForDelete(item, marked);

        mAdapter.notifyDataSetChanged();
        updateDeleteModeBtns();
    }

    protected void updateDeleteModeBtns() {
        if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems() == null) {
            mDeleteConfirm.setEnabled(false);
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
            return;
        }

        // Confirm is enabled once at least one item is marked. The label reads select-all while
        // fewer items are marked than the response holds. For example, 3 of 5 shows select-all and
        // 5 of 5 shows unselect-all.
        mDeleteConfirm.setEnabled(mMarkedForDelete.size() > 0);
        if (mMarkedForDelete.size() < mCurrQuery.getReponse().getArticleItems().size()) {
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);  // change text in toolbar button when all items are selected / not selected
        } else {
            mDeleteMarkAll.setText(R.string.p4p_tmgs_unselect_all_issues);
        }
    }

    protected void deactivateDeleteMode() {
        // Leaves delete mode with no marks and restores the four filter buttons. The whole
        // sequence holds the fragment's monitor.
        synchronized (this) {
            mDeleteModeActive = false;

            mMarkedForDelete.clear();

            viewINVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
            viewVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Limits the filter controller's choices to the default bookmarks filter: the earliest date is
     * that filter's start date, and the searchable groups are all pdf groups in it.
     */
    class TMGSBookmarksDataProvider extends DefaultTMGSFilterControllerDataProvider {
        @Override
        public Date getMinSearchDate() {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getStartDate();
        }

        @Override
        public List getSearchableGroups() {
            return  TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getAllPdfGroupsInFilter();
        }
    }
}
