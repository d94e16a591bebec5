/*
 * Runs a search screen where the user types a phrase or picks a suggested topic folder. Each
 * accepted phrase is sent to the TMGS manager together with the filter controller's current
 * filter, giving a TMGSQuery whose first subset is requested at once. Results arrive later through
 * the "EV_QUERY_RESULT_SET_UPDATED" event, which binds the query to the adapter and switches the
 * views through setEmptyState. mCurrQuery and mPredefinedTopic are the shared state that the
 * click, text, event and lifecycle handlers read and reset: a null query means the idle screen.
 * The follow button adds or removes the current phrase or topic as a saved topic, and the last
 * filter is kept in a static field across fragment instances.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.gui.P4PBaseFragmentExtensionsKt;
import com.obnomex.app.tmgs.FAZTMGSItemViewHolder;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFilterController;
import com.obnomex.p4p.tmgs.TMGSFragment;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;
import com.obnomex.uilib.AppBarLayoutScrollLock;
import com.obnomex.uilib.AppBarStateChangeListener;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment
        extends TMGSFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, View.OnClickListener, EvReceiver, TextView.OnEditorActionListener, TextWatcher, TMGSFilterController.Callback, SearchSuggestionFragment.SearchSuggestionFilter {
    protected View mSearchActionBtn;
    protected View mClearEditBtn;
    protected AppCompatEditText mSearchEdit;
    protected View mNoResultsInfoText, mEmptyInfoText;
    protected RecyclerView mRecycler;

    /**
     * Static, so one filter is shared by every instance: onFiltersChanged stores each filter it
     * searches with and onCreateView reuses it, so a recreated search screen starts with the last
     * filter. setArguments clears it when a document id is passed so a document filter is built
     * instead.
     */
    protected static TMGSFilter mRunPersistedFilter;

    protected TMGSAdapter mAdapter;
    protected TMGSFilterController mFilterController;
    /**
     * The query on screen; null means the idle screen. uiEvent compares it by identity, so results
     * of an earlier query that arrive after a new search are ignored.
     */
    protected TMGSQuery mCurrQuery;
    /**
     * Set when a search came from a suggested topic. The edit text then shows the topic's display
     * name, and onTextChanged drops the topic once the text differs from that name.
     */
    protected TMGSTopicFolder mPredefinedTopic = null;

    protected SwitchCompat mExpandSwitch;
    protected View mExpandSwitchBar;

    protected View mFilterOptionsBtn, mFilterOptionsContainer, mFilterContainer, mSuggestionContainer, mSearchProgress;
    protected AppBarLayoutScrollLock mAppBarScrollLock;
    protected TextView mFilterSaveTopicBtn;

    public static final String
            ARG_DOCUMENT_ID = "ARG_DOCUMENT_ID",
            ARG_OPENED_FROM_READER = "ARG_OPENED_FROM_READER";

    /**
     * Looks the id up in the PDF places first and falls back to the user issues model only when
     * that gives null. Any Throwable from either lookup is swallowed, and the method then returns
     * null.
     */
    private Issue getIssue(int documentId) {
        Issue di = null;
        try {
            di = App.get().getState().getPdfPlaces().findDocumentById(documentId);
            if (di != null)
                return di;

            di = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(documentId);
        } catch (Throwable e) {
        }
        return di;
    }

    private FAZTMGSManager getTMGSManager() {
        return FAZTMGSManager.get();
    }

    public NavigationFragment getNavigationFragment() {
        if (getParentFragment() instanceof NavigationFragment) {
            return (NavigationFragment) getParentFragment();
        }
        return null;
    }

    protected View mRootView;

    /**
     * Assigns mPredefinedTopic before setText so the onTextChanged fired by setText sees a text
     * equal to the display name and keeps the topic. A null folder resets to the idle screen, as
     * the clear button does; with no network or an invalid phrase the method returns and the
     * current query stays.
     */
    public void showSuggestedTopic(TMGSTopicFolder topicFolder) {
        this.mPredefinedTopic = topicFolder;
        if (topicFolder == null) {
            mCurrQuery = null;
            mSearchEdit.setText("");
            mSearchEdit.performClick();
            setEmptyState(true);
            hideKeyboard();
        } else {
            if (getTMGSManager().getAppCallback().noNetworkForTMGSAction()) return;

            String phrase = topicFolder.getPhrase();
            if (!getTMGSManager().isValidSearchTerm(phrase))
                return;

            // The field shows the readable name, while the search below uses the folder's phrase.
            mSearchEdit.setText(topicFolder.getDisplayedName());

            mCurrQuery = getTMGSManager().search(phrase, mFilterController.getCurrentFilter());
            // Results come later through uiEvent; until then the progress view is shown, and
            // setEmptyState hides it again.
            mCurrQuery.loadNextSubset();

            // Hiding the keyboard clears focus, and onFocusChange then makes the search button
            // visible, so the button is hidden after this call, not before.
            this.hideKeyboard(mSearchEdit);
            mRecycler.setVisibility(View.GONE);
            mSuggestionContainer.setVisibility(View.GONE);
            mSearchActionBtn.setVisibility(View.GONE);
            if (mSearchProgress != null) {
                mSearchProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void hideKeyboard() {
        hideKeyboard(mSearchEdit);
    }

    @Override
    public void hideKeyboard(View v) {
        super.hideKeyboard(v);
        // Clearing focus fires onFocusChange(false), which restores the hint and shows the search
        // action button.
        mSearchEdit.clearFocus();
    }

    @Override
    public boolean handleBackPressed() {
        // Back is consumed while results are shown or the field holds text; the screen goes back
        // to idle and the topic and query are dropped. Returning false lets the caller handle
        // back.
        if (mRecycler.getVisibility() == View.VISIBLE || (mSearchEdit.getText() != null && mSearchEdit.getText().length() > 0)) {
            mSearchEdit.setText("");
            mSearchEdit.performClick();
            setEmptyState(true);
            mCurrQuery = null;
            mPredefinedTopic = null;
            hideKeyboard();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mExpandSwitch)
            mAdapter.setCompactItemsMode(isChecked);
    }

    /**
     * Returns without any change when there is no network or the term is rejected, so the previous
     * query and views stay. Otherwise the new query replaces mCurrQuery, which makes uiEvent
     * ignore any later result of the old one.
     */
    protected void executeSearch() {
        if (getTMGSManager().getAppCallback().noNetworkForTMGSAction())
            return;

        String term = mSearchEdit.getText().toString();
        if (!getTMGSManager().isValidSearchTerm(term))
            return;

        mCurrQuery = getTMGSManager().search(term, mFilterController.getCurrentFilter());
        mCurrQuery.loadNextSubset();

        // This must run before the button is hidden: clearing focus calls onFocusChange, which
        // would make the search button visible again.
        hideKeyboard(mSearchEdit);
        mSearchActionBtn.setVisibility(View.GONE);
        mRecycler.setVisibility(View.GONE);
        mSuggestionContainer.setVisibility(View.GONE);
        if (mSearchProgress != null) {
            mSearchProgress.setVisibility(View.VISIBLE);
        }

        FAZTrackingManager.get().trackSearchPhrase(mSearchEdit.getText().toString());
    }

    @Override
    public void onClick(View v) {
        if (v == mSearchActionBtn) {
            executeSearch();
        } else if (v == mClearEditBtn) {
            mSearchEdit.setText("");
            mSearchEdit.performClick();
            setEmptyState(true);
            mCurrQuery = null;
            mPredefinedTopic = null;
            hideKeyboard();
        } else if (v == mFilterOptionsBtn) {
            // The scroll lock exists only in the smartphone layout, where this button toggles the
            // app bar lock and sets the recycler's nested scrolling to the opposite state. Without
            // the lock the button just toggles the filter options container.
            if (mAppBarScrollLock != null) {
                if (mAppBarScrollLock.isScrollingLocked()) {
                    mAppBarScrollLock.lockScrolling(false, true);
                    mRecycler.setNestedScrollingEnabled(true);
                } else {
                    mAppBarScrollLock.lockScrolling(true, false);
                    mRecycler.setNestedScrollingEnabled(false);
                }
            } else {
                if (mFilterOptionsContainer != null) {
                    if (mFilterOptionsContainer.getVisibility() == View.VISIBLE) {
                        mFilterOptionsContainer.setVisibility(View.GONE);
                    } else {
                        mFilterOptionsContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (v == mFilterSaveTopicBtn) {
            // A predefined topic supplies its phrase; otherwise the typed text is used. With no
            // network or an invalid phrase only the activated flag is flipped, and no topic is
            // stored or removed.
            String phrase = mPredefinedTopic != null ? mPredefinedTopic.getPhrase() : mSearchEdit.getText().toString();
            if (getTMGSManager().getAppCallback().noNetworkForTMGSAction() || !getTMGSManager().isValidSearchTerm(phrase)) {
                mFilterSaveTopicBtn.setActivated(!mFilterSaveTopicBtn.isActivated());
            } else {
                // Predefined topics are stored and removed under their clean phrase. An inactive
                // button adds the whole folder, or creates a topic from the typed phrase, while an
                // active one unsets by phrase; tracking then receives the new activated state.
                phrase = mPredefinedTopic != null ? mPredefinedTopic.getCleanPhrase() : phrase;
                boolean authorTopic = mPredefinedTopic != null ? FAZTMGSManager.isAuthorTopic(mPredefinedTopic) :
                        FAZTMGSManager.isAuthorTopic(phrase);
                if (!(mFilterSaveTopicBtn.isActivated())) {
                    if (mPredefinedTopic != null)
                        getTMGSManager().addTopic(mPredefinedTopic);
                    else
                        getTMGSManager().setTopicForPhrase(phrase);
                    mFilterSaveTopicBtn.setActivated(true);
                } else {
                    getTMGSManager().unsetTopicForPhrase(phrase);
                    mFilterSaveTopicBtn.setActivated(false);
                }

                FAZTrackingManager.get().trackTopicAction(phrase, mFilterSaveTopicBtn.isActivated(), authorTopic);
            }
        }
    }

    /**
     * Null means nothing has been tracked since the last pause; trackView reports only when the
     * result visibility differs from this value.
     */
    private Boolean lastTrackedState = null;
    /**
     * True only between onResume and onPause, so setEmptyState tracks views only while the screen
     * is shown.
     */
    private boolean mVisible = false;

    /**
     * Registers for the three events handled in uiEvent and rebuilds the views from mCurrQuery,
     * which lives on the fragment and outlasts a recreated view. mVisible is set first so the
     * setEmptyState call below can track the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        mVisible = true;
        EV.register("ISSUES_TYPE_CHANGED", this);
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);

        if (mCurrQuery != null) {
            mAdapter.setDataSource(mCurrQuery);
            if (mPredefinedTopic != null) {
                // Showing the topic's display name keeps mPredefinedTopic alive through
                // onTextChanged; the query phrase would clear it.
                mSearchEdit.setText(mPredefinedTopic.getDisplayedName());
            } else {
                mSearchEdit.setText(mCurrQuery.getPhrase());
            }
            setEmptyState(false);
        } else {
            setEmptyState(true);
            mSearchEdit.setText("");
        }
        updateSetTopic(null);

        FAZTrackingManager.get().trackView("Suche");

        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, getP4PBaseActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // During a configuration change the test mode button is not shown again, since the screen
        // returns at once.
        if (!this.requireActivity().isChangingConfigurations()) {
            P4PBaseFragmentExtensionsKt.showTestModeButton(this, getP4PBaseActivity());
        }
        mVisible = false;
        // Reset so the first state after the next resume is tracked again.
        lastTrackedState = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, getP4PBaseActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, getP4PBaseActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns false only when canHandleUIEvent refuses; every other event, handled or not, returns
     * true.
     */
    @Override
    public boolean uiEvent(String event, Object obj) {
        if (!canHandleUIEvent())
            return false;

        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery query = (TMGSQuery) obj;
            // Only the current query's own result is applied, and only once it has a response.
            if (mCurrQuery == query && mCurrQuery.getReponse() != null) {
                mAdapter.setDataSource(mCurrQuery);
                setEmptyState(false);
                // When the response shows second search results the list is scrolled back to the
                // top.
                if (mCurrQuery.getReponse().isDisplayingSecondSearchResults()) {
                    mRecycler.smoothScrollToPosition(0);
                }
                updateSetTopic(null);
            }
        } else if (event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            updateSetTopic(null);
        } else if (event.equals("ISSUES_TYPE_CHANGED")) {
            // When the issue type changes, the current query's filter is adjusted to the selected
            // groups; a null result leaves the filter controller as it is.
            if (mCurrQuery != null && mCurrQuery.getFilter() != null) {
                TMGSFilter modifiedFilter = getTMGSManager().adjustFiltersForSelectedGroups(mCurrQuery.getFilter());
                if (modifiedFilter != null) {
                    mFilterController.setFilter(modifiedFilter, true);
                }
            }
        }
        return true;
    }

    /**
     * The page number is not used; each trigger loads the next subset of the current query, and
     * the new items arrive through the same result event.
     */
    @Override
    public void onLoadMoreTriggered(int page) {
        if (mCurrQuery == null)
            return;

        // result is ignored, loading continues regardless of the network state
        getTMGSManager().getAppCallback().noNetworkForTMGSAction();

        mCurrQuery.loadNextSubset();
    }

    @Override
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View itemView, int viewType) {
        return new FAZTMGSItemViewHolder(adapter, itemView, viewType, true);
    }

    /**
     * Three view states. With true, the idle state shows suggestions and the search button, or
     * only the info header when opened from the reader. With false and no articles, it shows the
     * no-results text next to the list and filters. With articles, it shows the list and filters.
     * Each call locks the app bar again and may track the view.
     */
    private void setEmptyState(boolean emptySearch) {
        if (emptySearch) {
            mNoResultsInfoText.setVisibility(View.GONE);
            mRecycler.setVisibility(View.GONE);
            if (mExpandSwitchBar != null) mExpandSwitchBar.setVisibility(View.GONE);
            mEmptyInfoText.setVisibility(isOpenedFromReader() ? View.VISIBLE : View.GONE);
            if (mFilterContainer != null) mFilterContainer.setVisibility(View.GONE);
            if (mSuggestionContainer != null)
                mSuggestionContainer.setVisibility(isOpenedFromReader() ? View.GONE : View.VISIBLE);
            if (mSearchActionBtn != null) mSearchActionBtn.setVisibility(View.VISIBLE);
            if (mSearchProgress != null) mSearchProgress.setVisibility(View.GONE);
        } else {
            // A null query, a missing response and an empty article list all count as no results;
            // for example a response with 0 article items shows the no-results text.
            if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems().size() <= 0) {
                mNoResultsInfoText.setVisibility(View.VISIBLE);
                mRecycler.setVisibility(View.VISIBLE);
                mEmptyInfoText.setVisibility(View.GONE);
                if (mExpandSwitchBar != null) mExpandSwitchBar.setVisibility(View.VISIBLE);
                mEmptyInfoText.setVisibility(View.GONE);
                if (mFilterContainer != null) mFilterContainer.setVisibility(View.VISIBLE);
                if (mSuggestionContainer != null) mSuggestionContainer.setVisibility(View.GONE);
                if (mSearchProgress != null) mSearchProgress.setVisibility(View.GONE);
            } else {
                mNoResultsInfoText.setVisibility(View.GONE);
                mRecycler.setVisibility(View.VISIBLE);
                if (mExpandSwitchBar != null) mExpandSwitchBar.setVisibility(View.VISIBLE);
                mEmptyInfoText.setVisibility(View.GONE);
                if (mFilterContainer != null) mFilterContainer.setVisibility(View.VISIBLE);
                if (mSuggestionContainer != null) mSuggestionContainer.setVisibility(View.GONE);
                if (mSearchProgress != null) mSearchProgress.setVisibility(View.GONE);
            }
        }

        // Each state change locks the app bar and disables nested scrolling, as the collapse
        // listener in onCreateView does.
        if (mAppBarScrollLock != null) {
            mAppBarScrollLock.lockScrolling(true, false);
            mRecycler.setNestedScrollingEnabled(false);
        }

        if (mVisible) trackView();
    }

    /**
     * Sets whether the follow button is shown and activated. With a predefined topic, the saved
     * folder is looked up by its clean phrase. Otherwise the lookup uses the given phrase, or the
     * query phrase when null, and isAuthorTopic receives the found folder, which may be null. With
     * no query the button is hidden and inactive.
     */
    protected void updateSetTopic(String phrase) {
        boolean authorTopic = false;
        if (mCurrQuery != null) {
            boolean isTopicSet;
            if (mPredefinedTopic != null) {
                phrase = mPredefinedTopic.getDisplayedName();
                TMGSTopicFolder tf = getTMGSManager().getTopicFolderByPhrase(mPredefinedTopic.getCleanPhrase());
                authorTopic = FAZTMGSManager.isAuthorTopic(mPredefinedTopic);
                isTopicSet = tf != null;
            } else {
                phrase = phrase != null ? phrase : mCurrQuery.getPhrase();
                TMGSTopicFolder tf = getTMGSManager().getTopicFolderByPhrase(phrase);
                authorTopic = FAZTMGSManager.isAuthorTopic(tf);
                isTopicSet = tf != null;
            }

            mFilterSaveTopicBtn.setText(phrase);
            mFilterSaveTopicBtn.setVisibility(View.VISIBLE);
            mFilterSaveTopicBtn.setActivated(isTopicSet);
        } else {
            mFilterSaveTopicBtn.setText(null);
            mFilterSaveTopicBtn.setVisibility(View.GONE);
            mFilterSaveTopicBtn.setActivated(false);
        }

        // The final label is chosen here from the activated state just set, so it replaces the
        // phrase text set above.
        updateFollowTopicButton(authorTopic);
    }

    /**
     * An activated button offers unfollow; otherwise the author or topic save string is used,
     * picked by authorTopic.
     */
    private void updateFollowTopicButton(boolean authorTopic) {
        if (mFilterSaveTopicBtn.isActivated()) {
            mFilterSaveTopicBtn.setText(getString(R.string.search_topic_unfollow));
        } else {
            mFilterSaveTopicBtn.setText(authorTopic ? R.string.search_author_save : R.string.search_topic_save);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is consumed; other actions return false so the default
        // handling goes on.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            executeSearch();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Compared ignoring case: a topic shown as "Economy" stays set for "economy" but is
        // dropped for "Economy x", and the follow button then works on the typed text.
        if (mPredefinedTopic != null && (s != null && !mPredefinedTopic.getDisplayedName().equalsIgnoreCase(s.toString())))
            mPredefinedTopic = null;

        updateSetTopic(s != null ? s.toString() : null);

        // The clear button is shown only while the field holds at least one character.
        if (s != null && s.length() > 0) {
            mClearEditBtn.setVisibility(View.VISIBLE);
        } else {
            mClearEditBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        // Without network the controller goes back to the previous filter, if there is one, and no
        // search runs. Otherwise the filter is stored for later instances; executeSearch reads the
        // controller's current filter, not the parameter.
        if (getTMGSManager().getAppCallback().noNetworkForTMGSAction()) {
            if (mFilterController.getPreviousFilter() != null)
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
        } else {
            mRunPersistedFilter = filter;
            executeSearch();
        }
    }

    /**
     * -1 is the value for an absent document id; null is returned when there is no id or no issue
     * is found for it.
     */
    private Issue getDocumentFilterBase() {
        int documentId = -1;
        if (getArguments() != null) {
            documentId = getArguments().getInt(ARG_DOCUMENT_ID, -1);
        }
        if (documentId != -1) {
            return getIssue(documentId);
        }
        return null;
    }

    /**
     * Starts from the user's selected groups. For a document, it narrows to that issue's group and
     * file type and uses its release date as both start and end date, so the range covers one
     * release.
     */
    protected TMGSFilter createDefaultFilter() {
        TMGSFilter.Builder bld = new TMGSFilter.Builder()
                .matchUsersSelectedGroups();

        Issue it = getDocumentFilterBase();
        if (it != null) {
            bld.setGroupSelected(it.getGroupId(), true)
                    .setStartDate(it.getReleaseDateFull())
                    .setEndDate(it.getReleaseDateFull())
                    .setSelectedContentTypeOption(it.getFiletype());
        }

        return bld.build();
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        // A document id clears the shared filter so onCreateView builds this document's default
        // filter and not the last one used.
        if (args != null && args.getInt(ARG_DOCUMENT_ID, -1) != -1) {
            mRunPersistedFilter = null;
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        mRootView = inflater.inflate(R.layout.fragment_search, container, false);

        mAdapter = new TMGSAdapter(this);


        mRecycler = mRootView.findViewById(R.id.search_recyclerView);
        mRecycler.setAdapter(mAdapter);

        // The controller gets its filter before any search can run, because executeSearch reads
        // the current filter from it.
        mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);
        if (mRunPersistedFilter == null) {
            mRunPersistedFilter = createDefaultFilter();
        }
        mFilterController.setFilter(mRunPersistedFilter, false);

        mSearchActionBtn = mRootView.findViewById(R.id.search_actionBtn);
        mSearchActionBtn.setOnClickListener(this);

        mSearchEdit = mRootView.findViewById(R.id.search_editText);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.addTextChangedListener(this);
        mSearchEdit.setOnFocusChangeListener(this);

        mClearEditBtn = mRootView.findViewById(R.id.search_clearBtn);
        mClearEditBtn.setOnClickListener(this);

        mEmptyInfoText = mRootView.findViewById(R.id.search_info_header);
        mNoResultsInfoText = mRootView.findViewById(R.id.search_empty);

        // Only the smartphone layout with an app bar gets the scroll lock; collapsing the bar
        // locks scrolling and disables the recycler's nested scrolling.
        if (getTMGSManager() != null && getTMGSManager().getAppCallback().isSmartphone()) {
            AppBarLayout appBarLayout = mRootView.findViewById(R.id.search_options_expandbar);
            if (appBarLayout != null) {
                mAppBarScrollLock = AppBarLayoutScrollLock.obtain(appBarLayout);
                appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
                    @Override
                    public void onStateChanged(AppBarLayout appBarLayout, State state) {
                        if (state == State.COLLAPSED) {
                            mAppBarScrollLock.lockScrolling(true, false);
                            mRecycler.setNestedScrollingEnabled(false);
                        }
                    }
                });
            }
        }

        mFilterContainer = mRootView.findViewById(R.id.search_options);
        mFilterOptionsBtn = mRootView.findViewById(R.id.search_options_filterBtn);
        mFilterOptionsBtn.setOnClickListener(this);
        mFilterOptionsContainer = mRootView.findViewById(R.id.search_options_filter);

        mFilterSaveTopicBtn = mRootView.findViewById(R.id.search_saveTopicBtn);
        mFilterSaveTopicBtn.setOnClickListener(this);

        mExpandSwitchBar = mRootView.findViewById(R.id.search_options_expandContainer);
        mExpandSwitch = mRootView.findViewById(R.id.search_options_expandSwitch);
        // Layouts without the switch use the non-compact item mode.
        if (mExpandSwitch != null) {
            mExpandSwitch.setOnCheckedChangeListener(this);
            mExpandSwitch.setTypeface(ResourcesCompat.getFont(getContext(), R.font.faz_font));
            mAdapter.setCompactItemsMode(mExpandSwitch.isChecked());
        } else {
            mAdapter.setCompactItemsMode(false);
        }

        mSuggestionContainer = mRootView.findViewById(R.id.search_suggestions);
        mSearchProgress = mRootView.findViewById(R.id.search_progress);

        if (bundle != null && savedState == null) {
            savedState = bundle.getBundle("state");
        }

        savedState = null;

        // A valid PHRASE_TO_FILL_IN argument is put into the field and searched at once; an
        // invalid or absent phrase leaves the field as it is.
        if (getArguments() != null) {
            String phrase_to_fill_in = getArguments().getString("PHRASE_TO_FILL_IN");
            if (getTMGSManager() != null && getTMGSManager().isValidSearchTerm(phrase_to_fill_in)) {
                mSearchEdit.setText(phrase_to_fill_in);
                executeSearch();
                hideKeyboard(mSearchEdit);
            }
        }
        return mRootView;
    }

    /**
     * Reports only changes: if false was tracked and results become visible, true is tracked,
     * while another result update with the list still visible tracks nothing.
     */
    private void trackView() {
        boolean searchVisible;
        searchVisible = mRecycler.getVisibility() == View.VISIBLE;
        if (mVisible && (lastTrackedState == null || lastTrackedState != searchVisible)) {
            lastTrackedState = searchVisible;
            FAZTrackingManager.get().trackSearchView(searchVisible);
        }
    }

    private boolean isOpenedFromReader() {
        // Missing arguments or a missing flag count as not opened from the reader.
        return getArguments() != null && getArguments().getBoolean(ARG_OPENED_FROM_READER, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The state is taken while mCurrQuery is still present, so a later onSaveInstanceState can
        // write this snapshot.
        savedState = saveState();

        P4PBaseFragmentExtensionsKt.showTestModeButton(this, getP4PBaseActivity());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // While the field has focus its hint and the search button are hidden; losing focus
        // restores both.
        if (hasFocus) {
            mSearchEdit.setHint("");
            mSearchActionBtn.setVisibility(View.GONE);
        } else {
            mSearchEdit.setHint(getString(R.string.themensuche));
            mSearchActionBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds only the last result timestamp, and only when a query exists; otherwise the bundle is
     * empty.
     */
    private Bundle saveState() {
        Bundle state = new Bundle();
        if (mCurrQuery != null) {
            state.putLong("tmgsLastResultTs", mCurrQuery.getTimestampMillis());
        }
        return state;
    }

    private Bundle savedState = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the snapshot from onDestroyView if there is one, else builds the state fresh.
        outState.putBundle("state", savedState != null ? savedState : saveState());
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Removes suggestions the user already follows, found by clean phrase: from 3 suggestions with
     * 1 already saved, 2 remain. Null input returns null, not an empty list.
     */
    @Override
    public List<TMGSTopicFolder> filterItems(List<TMGSTopicFolder> all) {
        if (all == null)
            return null;
        List<TMGSTopicFolder> newList = new ArrayList<>();
        for (TMGSTopicFolder f : all) {
            if (getTMGSManager().getTopicFolderByPhrase(f.getCleanPhrase()) == null) {
                newList.add(f);
            }
        }

        return newList;
    }
}
