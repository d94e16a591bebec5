/*
 * Shows topic-monitor results. It has a vertical article list fed by the current TMGSQuery, a
 * horizontal bar of topic folders, filter controls, a headers-only switch, and a search box that
 * opens the add-topic search. onResume registers for three events, restores the last query and
 * folder list from TMGSManager, starts a reload and then sets the empty state. reloadContent
 * builds a query from the current filter and the bar's folders and starts loading it. Results come
 * back as EV_QUERY_RESULT_SET_UPDATED and are handled in uiEvent. setEmptyState picks one of three
 * screens: no topics, topics but no articles, or articles.
 */
package com.obnomex.p4p.tmgs;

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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

import java.util.List;

public class TMGSTopicMonitorFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, EvReceiver, TMGSFilterController.Callback, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
	public static final String FRAGMENT_TAG = "TMGSTopicMonitorFragment";
	public static final String EXTRA_LAST_RESULT_TS = "tmgsLastResultTs";

	protected View mRootView;
	protected RecyclerView mRecycler;
	protected TMGSAdapter mAdapter;
	protected TMGSQuery mCurrQuery;
	protected TMGSFilterController mFilterController;
	protected SwitchCompat mHeadersOnlySwitch;
	protected View mSmSwitchBar;
	protected boolean mSmartphoneLayout;
	protected TMGSTopicsControllerAdapter mTopicsControllerAdapter;
	protected RecyclerView mTopicsRecycler;
	protected View mNoResultsInfoText;
	protected AppCompatEditText mSearchEdit;
	protected View mSearchActionBtn;
	protected View mClearEditBtn;
	protected AppBarLayoutScrollLock mAppBarScrollLock;

	/**
	 * Holds the timestamp of the newest reload request. An EV_TOPIC_FOLDERS_UPDATED event whose
	 * query is older is ignored; for example, after a reload stamped 1000, an event from a query
	 * stamped 900 is dropped.
	 */
	protected long mLastReloadRequestTimestampMillis = 0;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.p4p_tmgs_topic_monitor_fragment, container, false);
		mSmartphoneLayout = getResources().getBoolean(R.bool.tmgs_smartphone_layout);

		mAdapter = new TMGSAdapter(this);
		mRecycler = (RecyclerView) mRootView.findViewById(R.id.tmgsRecyclerView);
		mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
		mRecycler.setAdapter(mAdapter);

		mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);

		mHeadersOnlySwitch = (SwitchCompat) mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
		// The switch is looked up and null-checked. When it exists, compact mode starts from its
		// checked state; otherwise compact mode is off.
		if (mHeadersOnlySwitch != null) {
			mHeadersOnlySwitch.setOnCheckedChangeListener(this);
			mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
		} else {
			mAdapter.setCompactItemsMode(false);
		}

		mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);

		mTopicsRecycler = (RecyclerView) mRootView.findViewById(R.id.tmgsTopicsRecyclerView);

		LinearLayoutManager layoutManager;
		layoutManager = new LinearLayoutManager(getContext());
		// Horizontal orientation lays the folders out as a single scrolling bar.
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		mTopicsRecycler.setLayoutManager(layoutManager);
		mTopicsControllerAdapter = new TMGSTopicsControllerAdapter(this);

		mTopicsRecycler.setAdapter(mTopicsControllerAdapter);

		mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

		mSearchActionBtn = mRootView.findViewById(R.id.tmgsSearchActionBtn);
		mSearchActionBtn.setOnClickListener(this);

		mSearchEdit = (AppCompatEditText) mRootView.findViewById(R.id.tmgsSearchEdit);
		mSearchEdit.setOnEditorActionListener(this);
		mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchEdit.addTextChangedListener(this);

		mClearEditBtn = mRootView.findViewById(R.id.tmgsSearchClearEditBtn);
		mClearEditBtn.setOnClickListener(this);

		// Setting empty text fires onTextChanged, which hides the clear button at start.
		mSearchEdit.setText("");

		return mRootView;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// The timestamp is saved only when a query has been loaded.
		if (mCurrQuery != null) {
			outState.putLong(EXTRA_LAST_RESULT_TS, mCurrQuery.getTimestampMillis());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mHeadersOnlySwitch) {
			mAdapter.setCompactItemsMode(isChecked);
		}
	}

	/**
	 * An empty state of true means there are no topic folders. The results, filters and topic bar
	 * are hidden, the add-first-topic container is shown, and app bar scrolling is locked.
	 */
	public void setEmptyState(boolean empty) {
		if (empty) {
			mNoResultsInfoText.setVisibility(View.GONE);
			mRecycler.setVisibility(View.INVISIBLE);
			if (mSmSwitchBar != null) {
				mSmSwitchBar.setVisibility(View.INVISIBLE);
			}

			viewINVISIBLE(getView(), new int[]{R.id.tmgs_filter_opts_container, R.id.tmgs_tm_topics_bar, R.id.p4p_tmgs_filters_separator});
			viewVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

			if (mAppBarScrollLock != null) {
				mAppBarScrollLock.lockScrolling(true, true);
			}
		} else {
			// This branch covers topics that exist but have no articles, because there is no
			// query, no response, or an empty article list. It shows the no-results text and hides
			// the switch bar.
			if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems().size() <= 0) {
				mNoResultsInfoText.setVisibility(View.VISIBLE);
				if (mSmSwitchBar != null) {
					mSmSwitchBar.setVisibility(View.GONE);
					mHeadersOnlySwitch.setVisibility(View.GONE);
				}
				viewVISIBLE(getView(), new int[]{R.id.tmgs_filter_opts_container, R.id.tmgs_tm_topics_bar, R.id.p4p_tmgs_filters_separator});
				viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

				if (mAppBarScrollLock != null) {
					mAppBarScrollLock.lockScrolling(true, true);
				}
			} else {
				// Articles exist, so this is the only case that unlocks app bar scrolling.
				mNoResultsInfoText.setVisibility(View.GONE);
				mRecycler.setVisibility(View.VISIBLE);
				if (mSmSwitchBar != null) {
					mSmSwitchBar.setVisibility(View.VISIBLE);
					mHeadersOnlySwitch.setVisibility(View.VISIBLE);
				}
				viewVISIBLE(getView(), new int[]{R.id.tmgs_filter_opts_container, R.id.tmgs_tm_topics_bar, R.id.p4p_tmgs_filters_separator});
				viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

				if (mAppBarScrollLock != null) {
					mAppBarScrollLock.lockScrolling(false, true);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
		EV.register("EV_TOPIC_FOLDERS_UPDATED", this);
		EV.register("EV_TOPIC_FOLDERS_STATE_CHANGED", this);

		// The adapter and filter are filled only from a successful query that has a response.
		mCurrQuery = TMGSManager.get().getLastTmQuery();
		if (mCurrQuery != null && mCurrQuery.isSuccess()) {
			if (mCurrQuery.getReponse() != null) {
				mAdapter.setDataSource(mCurrQuery);

				TMGSFilter remoteFilter = mCurrQuery.getReponse().getFilter();
				if (remoteFilter != null) {
					mFilterController.setFilter(remoteFilter, false);
				}
			}
		}

		List<TMGSTopicFolder> topics = TMGSManager.get().getTopicFolders();
		if (topics != null) {
			mTopicsControllerAdapter.setData(topics);
		}

		// The scroll lock is obtained after this and before updateEmptyState, because
		// setEmptyState changes scrolling only when mAppBarScrollLock is non-null.
		reloadContent();

		if (TMGSManager.get().getAppCallback().isSmartphone()) {
			mAppBarScrollLock = AppBarLayoutScrollLock.obtain((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
		}

		updateEmptyState();
	}

	private void reloadContent() {
		// No request is made until the app session has started.
		if (!TMGSManager.get().getAppCallback().isAppSessionStarted()) {
			return;
		}

		// A null folder list means setData has not been called yet, so no request is sent.
		List<TMGSTopicFolder> topicsList = mTopicsControllerAdapter.getTopics();
		if (topicsList != null) {
			TMGSQuery query = TMGSManager.get().getTopicMonitor(mFilterController.getCurrentFilter(), topicsList);
			// The stamp is recorded before loading starts, so later folder events can be compared
			// against this request.
			mLastReloadRequestTimestampMillis = query.getTimestampMillis();
			query.loadFromServerAndCache("TOPIC_MONITOR_GET");

			TMGSManager.get().refreshTopicMonitorNewHitsIndicator();
		}
	}

	@Override
	public boolean uiEvent(String evName, Object data) {
		// When the fragment cannot handle UI events, it returns false.
		if (!canHandleUIEvent()) {
			return false;
		}

		if (evName.equals("EV_QUERY_RESULT_SET_UPDATED")) {
			TMGSQuery query = (TMGSQuery) data;
			// Queries of other types are ignored but still reported as handled.
			if (query.getType() != TMGSQuery.TYPE.TOPIC_MONITOR_GET) {
				return true;
			}

			if (query.isSuccess() && query.getReponse() != null) {
				mCurrQuery = query;
				mAdapter.setDataSource(mCurrQuery);
				setEmptyState(false);

				// When the response shows second search results, the list scrolls back to the top.
				if (mCurrQuery.getReponse().isDisplayingSecondSearchResults()) {
					mRecycler.smoothScrollToPosition(0);
				}

				TMGSFilter remoteFilter = mCurrQuery.getReponse().getFilter();
				// The server's filter replaces the controls only when the query does not persist
				// its own filters.
				if (!mCurrQuery.isPersistFilters() && remoteFilter != null) {
					mFilterController.setFilter(remoteFilter, false);
				}

				updateEmptyState();
			} else {
				// On failure or a missing response, the folder bar is refreshed, and the filter
				// from the previously shown query, if any, is applied again.
				List<TMGSTopicFolder> topics = TMGSManager.get().getTopicFolders();
				mTopicsControllerAdapter.setData(topics);

				if (mCurrQuery != null && mCurrQuery.getReponse() != null) {
					TMGSFilter remoteFilter = mCurrQuery.getReponse().getFilter();
					if (remoteFilter != null) {
						mFilterController.setFilter(remoteFilter, false);
					}
				}

				updateEmptyState();
			}

			return true;
		}

		if (evName.equals("EV_TOPIC_FOLDERS_UPDATED")) {
			TMGSQuery query = (TMGSQuery) data;
			// Equal timestamps are accepted, so an event from the latest request itself is
			// applied.
			if (query.getTimestampMillis() >= mLastReloadRequestTimestampMillis) {
				List<TMGSTopicFolder> topics = TMGSManager.get().getTopicFolders();
				mTopicsControllerAdapter.setData(topics);

				updateEmptyState();
			}

			return true;
		}

		if (evName.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")) {
			// Fired when a topic cell is toggled. The reload uses the bar's folder list, whose
			// active flags now include the change.
			reloadContent();
			return true;
		}

		return true;
	}

	protected void updateEmptyState() {
		// The empty state is based on TMGSManager's folder list, not on the adapter's copy.
		List<TMGSTopicFolder> topics = TMGSManager.get().getTopicFolders();
		if (topics == null || topics.size() == 0) {
			setEmptyState(true);
		} else {
			setEmptyState(false);
		}
	}

	@Override
	public void onFiltersChanged(TMGSFilter tmgsFilter) {
		// When the action is refused for lack of network, the filter controls go back to the
		// previous filter and no reload is made.
		if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
			if (mFilterController.getPreviousFilter() != null) {
				mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
			}

			return;
		}

		reloadContent();
	}

	@Override
	public void onLoadMoreTriggered(int pageNo) {
		// Loading more needs a current query, since the next subset is requested from that query
		// itself.
		if (mCurrQuery == null) {
			return;
		}

		TMGSManager.get().getAppCallback().noNetworkForTMGSAction();

		mCurrQuery.loadNextSubset();
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	@Override
	public void onClick(View v) {
		if (v == mSearchActionBtn) {
			executeSearch();
		} else if (v == mClearEditBtn) {
			mSearchEdit.setText("");
			// Clearing the text also hides the clear button through onTextChanged.
			mSearchEdit.performClick();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			executeSearch();
			return true;
		}

		return false;
	}

	protected void executeSearch() {
		String searchTerm = mSearchEdit.getText().toString();
		// Invalid terms are ignored. A refused network action stops the search before the
		// add-topic search opens, and the keyboard is hidden only after it opens.
		if (TMGSManager.get().isValidSearchTerm(searchTerm)) {
			if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
				return;
			}

			TMGSManager.get().getAppCallback().showSearchFragmentToAddTopic(searchTerm);
			hideKeyboard(mSearchEdit);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear button is visible only while the box holds text.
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
	public void hideKeyboard() {
		hideKeyboard(mSearchEdit);
	}
}
