/*
 * A search screen in which a typed phrase is checked and run through TMGSManager using the filter
 * from TMGSFilterController. Results come back later as "EV_QUERY_RESULT_SET_UPDATED" events and
 * are bound to a TMGSAdapter on a RecyclerView. setEmptyState switches between three layouts:
 * nothing searched yet, a query with no article items, and full results. A topic switch sets or
 * unsets a topic for the phrase, and its checked state is kept in line with TMGSManager's topic
 * folders with its listener detached. Views are wired in onCreateView, but the recycler and event
 * registration are only set up in onResume, so mRecycler is null before the first resume.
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

public class TMGSSearchFragment
		extends TMGSFragment
		implements CompoundButton.OnCheckedChangeListener
		, View.OnClickListener
        , EvReceiver
		, TextView.OnEditorActionListener
		, TextWatcher
		, TMGSFilterController.Callback
{
	public final static String FRAGMENT_TAG = "TMGSSearchFragment";
	public final static String ARG_PHRASE_TO_FILL_IN = "PHRASE_TO_FILL_IN";
	public final static String ARG_CALLED_TO_ADD_TOPIC = "CALLED_TO_ADD_TOPIC";
	public final static String EXTRA_LAST_RESULT_TS = "tmgsLastResultTs";

	protected View mRootView;
	protected AppCompatEditText mSearchEdit;

	protected View mBackBtn;
	protected View mSearchActionBtn;
	protected View mClearEditBtn;
	protected View mTopSeparator;
	protected SwitchCompat mSetTopicSwitch;
	protected SwitchCompat mHeadersOnlySwitch;

	protected View mSmSwitchBar;

	protected RecyclerView mRecycler;
	protected View mNoResultsInfoText;
	protected View mEmptyInfoText;

	protected TMGSAdapter mAdapter;

	/**
	 * The query whose results are on screen; incoming result events are matched against it by
	 * identity, so replacing it makes events from the older query stop updating the list.
	 */
	protected TMGSQuery mCurrQuery;
	protected TMGSFilterController mFilterController;

	//when this object is kicked out of memory because of config changes, store the current filter selection here.
	//then, in onCreateView, restore this filter.
	protected static TMGSFilter mRunPersistedFilter;

	protected AppBarLayoutScrollLock mAppBarScrollLock;

	@Nullable
	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mRootView = inflater.inflate( R.layout.p4p_tmgs_search_fragment, container, false);

        mAdapter= getTMGSAdapter();
		mFilterController= new TMGSFilterController( (ViewGroup) mRootView, this);
		// The static filter is null only for the first instance in the process; later instances
		// reuse whatever filter onFiltersChanged last stored.
		if( mRunPersistedFilter==null)
			mRunPersistedFilter=createDefaultFilter();
		mFilterController.setFilter(mRunPersistedFilter, false);

		mHeadersOnlySwitch=mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
		if( mHeadersOnlySwitch!=null) {
			mHeadersOnlySwitch.setOnCheckedChangeListener(this);
			// Compact item mode starts out matching the switch's current state; layouts without
			// the switch always use full items.
			mAdapter.setCompactItemsMode( mHeadersOnlySwitch.isChecked());
		} else
			mAdapter.setCompactItemsMode(false);


		mSetTopicSwitch=mRootView.findViewById(R.id.tmgsSetThemeSwitch);
		if( mSetTopicSwitch!=null&&TMGSManager.get()!=null) {
			// With the topic monitor inactive the switch is hidden and the field nulled, so
			// onTextChanged, setEmptyState and updateSetTopicSwitch skip it through their null
			// checks.
			if( !TMGSManager.get().getAppCallback().isThemenMonitorActive()) {
				mSetTopicSwitch.setVisibility(View.GONE);
				mSetTopicSwitch=null;
			} else
				mSetTopicSwitch.setOnCheckedChangeListener(this);
		}

		mBackBtn=mRootView.findViewById(R.id.tmgsSearchBackArrowBtn);
		mBackBtn.setOnClickListener(this);

		mSearchActionBtn=mRootView.findViewById(R.id.tmgsSearchActionBtn);
		mSearchActionBtn.setOnClickListener(this);

		mSearchEdit=mRootView.findViewById(R.id.tmgsSearchEdit);
		mSearchEdit.setOnEditorActionListener(this);
		//show a search action on the soft keyboard
		mSearchEdit.setImeOptions( EditorInfo.IME_ACTION_SEARCH );
		mSearchEdit.addTextChangedListener(this);

		mClearEditBtn=mRootView.findViewById(R.id.tmgsSearchClearEditBtn);
		mClearEditBtn.setOnClickListener(this);

		mSmSwitchBar=mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);/* only used on sm-devices*/
		mTopSeparator=mRootView.findViewById(R.id.tmgs_search_top_separator);/* only used on lm-devices*/

		mEmptyInfoText=mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
		mNoResultsInfoText=mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

		// Start empty when there are no arguments, when opened to add a topic, or when there is no
		// manager or last query; otherwise restore the last query and its phrase. setText fires
		// onTextChanged, which syncs the topic switch and the clear button.
		if( shouldClearSearchField()||TMGSManager.get()==null||TMGSManager.get().getLastSearchQuery()==null) {
			setEmptyState(true);

			mSearchEdit.setText("");
			mSearchEdit.requestFocus();
		} else {
			//store for reference
			mCurrQuery=TMGSManager.get().getLastSearchQuery();

			mSearchEdit.setText(mCurrQuery.getPhrase());
			setEmptyState(false);
		}

		// A valid phrase passed as an argument replaces any restored text and is searched at once.
		String paramPhrase=getArguments()!=null?getArguments().getString(ARG_PHRASE_TO_FILL_IN):"";
		if(TMGSManager.get()!=null&&TMGSManager.get().isValidSearchTerm(paramPhrase)) {
			mSearchEdit.setText(paramPhrase);
			executeSearch();

			hideKeyboard(mSearchEdit);
		}

		updateSetTopicSwitch();

		return mRootView;
	}

	/**
	 * Requires a non-null switch. Detaching the listener keeps a setChecked done in code from
	 * reaching onCheckedChanged and calling setTopicForPhrase or unsetTopicForPhrase.
	 */
	private void setTopicSwitchCheckedWithoutCallback( boolean checked) {
		mSetTopicSwitch.setOnCheckedChangeListener(null);
		mSetTopicSwitch.setChecked(checked);
		mSetTopicSwitch.setOnCheckedChangeListener( this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Looked up again on each resume; setEmptyState guards against mRecycler being null
		// because onCreateView calls it earlier.
		mRecycler=getTMGSRecyclerView();
		setupRecyclerView(mRecycler);

		EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
		EV.register( "EV_TOPIC_FOLDERS_UPDATED", this);

		// Rebinds the adapter to the query that is still current, such as one restored in
		// onCreateView.
		if( mCurrQuery!=null)
			mAdapter.setDataSource(mCurrQuery);

		// A scroll lock is obtained only on smartphones; elsewhere it stays null and setEmptyState
		// does no locking.
		if( TMGSManager.get()!= null&&TMGSManager.get().getAppCallback().isSmartphone())
			mAppBarScrollLock=getAppBarScrollLock();
	}

	@Override
	public void onSaveInstanceState( @NonNull Bundle outState) {
		if( mCurrQuery!=null)
			outState.putLong( EXTRA_LAST_RESULT_TS, mCurrQuery.getTimestampMillis());
	}

	//helper method for coolUI/mobile-UI implementation of AppBARLayoutScrollLock
	@Nullable
	protected AppBarLayoutScrollLock getAppBarScrollLock() {
		AppBarLayout bar=mRootView.findViewById( R.id.tmgsOptionsHeader);
		return AppBarLayoutScrollLock.obtain(bar);
	}

	/**
	 * Returns without searching when there is no manager or callback, no network, or an invalid
	 * phrase. Otherwise it replaces mCurrQuery and asks for the first subset, and the results
	 * arrive later through uiEvent.
	 */
	protected void executeSearch()	{
		if( TMGSManager.get()==null||TMGSManager.get().getAppCallback()==null)
			return;
		if( TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
			return;

		String text=mSearchEdit.getText().toString();

		//validate search phrase
		if(!TMGSManager.get().isValidSearchTerm(text))
			return;

		//execute the new query
		mCurrQuery= TMGSManager.get().search( text, mFilterController.getCurrentFilter());
		mCurrQuery.loadNextSubset();

		hideKeyboard(mSearchEdit);

		if( TMGSManager.get().shouldShowSearchInfoPopup()) {
			showSearchInfoFragment();
		}
	}

	protected TMGSFilter createDefaultFilter() {
		return new TMGSFilter.Builder()
				.matchUsersSelectedGroups()
				.build();
	}

	/** FILTER CONTROLLER callback method implementation **/
	@Override
	public void onFiltersChanged( TMGSFilter filter) {
		// With no network the controller is set back to its previous filter, so the controls show
		// the filter still in effect, and the new one is neither stored nor searched.
		if( TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
			if( mFilterController.getPreviousFilter()!=null)
				mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
			return;
		}

		// Stored in the static field first so a recreated fragment picks up this filter.
		mRunPersistedFilter=filter;
		executeSearch();
	}

	@Override
	public void hideKeyboard() {
		hideKeyboard(mSearchEdit);
	}

	@Override
	public Fragment getFragment() {
		return this;
	}


	public RecyclerView getTMGSRecyclerView() {
		return mRootView.findViewById(R.id.tmgsRecyclerView);
	}

	public TMGSAdapter getTMGSAdapter() {
		return new TMGSAdapter(this);
	}

	protected boolean shouldClearSearchField() {
		return getArguments()==null||getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC);
	}

	@Override
	public void onCheckedChanged( CompoundButton compoundButton, boolean checked) {
		// The sender is identified by reference; a switch that was nulled in onCreateView never
		// matches.
		if( compoundButton==mHeadersOnlySwitch) {
			mAdapter.setCompactItemsMode(checked);
		} else if( compoundButton==mSetTopicSwitch) {
			String phrase=mSearchEdit.getText().toString();

			// Toggling undoes the user's change. For example, checking the switch while the field
			// holds an invalid phrase puts it straight back to unchecked.
			if( TMGSManager.get().getAppCallback().noNetworkForTMGSAction()
					||!TMGSManager.get().isValidSearchTerm(phrase)) {
				toggleTopicSwitchWithoutCallback();
			} else {
				// The result of an add comes back as a TOPIC_MONITOR_ADD event, which unchecks the
				// switch if it failed.
				if( mSetTopicSwitch.isChecked())
					TMGSManager.get().setTopicForPhrase(phrase);
				else
					TMGSManager.get().unsetTopicForPhrase(phrase);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The last query is reset under the same condition as shouldClearSearchField, so the next
		// time the screen opens it starts empty.
		if(view==mBackBtn) {
			TMGSManager.get().getAppCallback().onSearchFragmentBackPressed( this, getP4PBaseActivity());

			//reset the last search query if the fragment has no arguments or was called to add a topic
			if( getArguments()==null||getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC))
				TMGSManager.get().resetLastSearchQuery();

			hideKeyboard(mSearchEdit);
		} else if(view==mSearchActionBtn) {
			executeSearch();
		} else if(view==mClearEditBtn) {
			// Clearing the text fires onTextChanged, which hides the clear button and re-syncs the
			// topic switch.
			mSearchEdit.setText("");
			mSearchEdit.performClick();
		}
	}

	@Override
	public boolean onEditorAction( TextView textView, int actionId, KeyEvent keyEvent) {
		// The keyboard's search key runs the same search as the button; returning true consumes
		// the action, and any other action is left to the default handling.
		if( actionId==EditorInfo.IME_ACTION_SEARCH) {
			executeSearch();
			return true;
		}
		return false;
	}

	@Override
	public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void onTextChanged( CharSequence charSequence, int i, int i1, int i2) {
		// Runs on every keystroke, so the switch always reflects whether a topic folder already
		// exists for the exact text typed.
		if( mSetTopicSwitch!=null&&TMGSManager.get()!=null) {
			//tick on the set topic switch if this phrase already exists; otherwise untick
			setTopicSwitchCheckedWithoutCallback(TMGSManager.get().getTopicFolderByPhrase(charSequence.toString())!=null);
		}

		if( charSequence!=null&&charSequence.length()>0)
			mClearEditBtn.setVisibility(View.VISIBLE);
		else
			mClearEditBtn.setVisibility(View.GONE);
	}

	@Override
	public void afterTextChanged( Editable editable) {

	}

	/**
	 * Asks the current query for its next subset; the new items reach the list through the same
	 * update event as the first page.
	 */
	@Override
	public void onLoadMoreTriggered( int unfilteredSize) {

		//nothing lazy-loaded yet
		if( mCurrQuery==null)
			return;

		TMGSManager.get().getAppCallback().noNetworkForTMGSAction();

		mCurrQuery.loadNextSubset();
	}

	@Override
	public boolean uiEvent( String eventId, Object data) {
		// Returning false reports the event as unhandled while the fragment cannot take UI events.
		if( !canHandleUIEvent())
			return false;

		if( eventId.equals( "EV_QUERY_RESULT_SET_UPDATED")) {
			TMGSQuery query= (TMGSQuery)data;

			// Only the current query updates the list, and an update whose response is still null
			// changes nothing.
			if( mCurrQuery==query) {
				if( mCurrQuery.getReponse()!=null) {
					mAdapter.setDataSource( mCurrQuery);
					setEmptyState(false);

					// Scrolls to the top so the info text at the start of the list stays in view.
					if( mCurrQuery.getReponse().isDisplayingSecondSearchResults())
						//smooth scroll top to display info text about zero results being found prominently on the screen
						mRecycler.smoothScrollToPosition(0);

					updateSetTopicSwitch();
				}
			} else
			if( query.getType()== TMGSQuery.TYPE.TOPIC_MONITOR_ADD) {
				if( query.isSuccess()) {
					//a new topic was added, so close the fragment if it was called for that
					if( getArguments()==null||getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC))
						mBackBtn.performClick();
				} else
					//uncheck the set topic switch
					setTopicSwitchCheckedWithoutCallback(false);
			}
		} else if( eventId.equals( "EV_TOPIC_FOLDERS_UPDATED")) {
			updateSetTopicSwitch();
		}
		return true;
	}

	/**
	 * Three layouts: empty when true; no results when false and the query, its response or its
	 * article items are missing (for example a response with zero items); otherwise full results.
	 * App bar scrolling is unlocked only in the full-results layout.
	 */
	public void setEmptyState( boolean empty) {
		if( empty) {
			//show empty screen
			mNoResultsInfoText.setVisibility(View.GONE);
			mEmptyInfoText.setVisibility(View.VISIBLE);

			if( mRecycler!=null)
				mRecycler.setVisibility(View.INVISIBLE);

			// Small-screen layouts hide the whole switch bar; others have no bar and hide only the
			// topic switch.
			if( mSmSwitchBar!=null) {
				mSmSwitchBar.setVisibility(View.INVISIBLE);
			} else
			if( mSetTopicSwitch!=null)
				mSetTopicSwitch.setVisibility(View.INVISIBLE);

			if( mTopSeparator!=null)
				mTopSeparator.setVisibility(View.INVISIBLE);

			// When opened to add a topic, the filter options are swapped for the explanatory text
			// about adding one.
			if( getArguments()==null||getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC)) {
				viewGONE(mRootView, R.id.tmgs_filter_opts_container);
				viewVISIBLE( mRootView, R.id.p4p_tmgs_adding_tm_text);
			} else {
				mEmptyInfoText.setVisibility(View.VISIBLE);
				viewGONE( mRootView, R.id.p4p_tmgs_adding_tm_text);
			}

			if( mAppBarScrollLock!=null)
				mAppBarScrollLock.lockScrolling(true, true);
		} else {
			//empty response set...
			if( mCurrQuery==null||mCurrQuery.getReponse()==null||mCurrQuery.getReponse().getArticleItems().size()<=0) {
				//show "no results" screen
				mEmptyInfoText.setVisibility(View.GONE);

				// With zero results the headers-only switch is hidden, since there are no items to
				// compact.
				if( mSmSwitchBar!=null) {
					mSmSwitchBar.setVisibility(View.VISIBLE);
					mHeadersOnlySwitch.setVisibility( View.GONE);
				} else
				if( mSetTopicSwitch!=null)
					mSetTopicSwitch.setVisibility(View.VISIBLE);

				mNoResultsInfoText.setVisibility(View.VISIBLE);

				viewVISIBLE( mRootView, R.id.tmgs_filter_opts_container);
				viewGONE( mRootView, R.id.p4p_tmgs_adding_tm_text);

				if( mAppBarScrollLock!=null)
					mAppBarScrollLock.lockScrolling(true, true);
			} else {
				//show full screen
				mNoResultsInfoText.setVisibility(View.GONE);
				mEmptyInfoText.setVisibility(View.INVISIBLE);

				if( mRecycler!=null)
					mRecycler.setVisibility(View.VISIBLE);

				if( mSmSwitchBar!=null) {
					mSmSwitchBar.setVisibility(View.VISIBLE);
					mHeadersOnlySwitch.setVisibility( View.VISIBLE);
				} else
				if( mSetTopicSwitch!=null)
					mSetTopicSwitch.setVisibility(View.VISIBLE);

				if( mTopSeparator!=null)
					mTopSeparator.setVisibility(View.VISIBLE);

				viewVISIBLE( mRootView, R.id.tmgs_filter_opts_container);
				viewGONE(mRootView, R.id.p4p_tmgs_adding_tm_text);

				//unlock app bar scrolling if a scroll lock is in use
				if( mAppBarScrollLock!=null)
					mAppBarScrollLock.lockScrolling(false, true);
			}
		}
	}

	/**
	 * Gives the recycler a vertical list layout and the adapter created in onCreateView.
	 */
	protected void setupRecyclerView( RecyclerView rcycVw) {
		//setup recycler view
		rcycVw.setLayoutManager( new LinearLayoutManager( getContext()));
		rcycVw.setAdapter(mAdapter);
	}

	/**
	 * On smartphones the info fragment replaces the contents of the fullscreen container;
	 * otherwise it is shown as a dialog. Any Throwable, such as one from a detached activity, is
	 * swallowed so the search goes on.
	 */
	public void showSearchInfoFragment() {
		//when pressing search for the first time, show a search info popup
		try {
			FragmentManager fm= getActivity().getSupportFragmentManager();
			DialogFragment fragment= TMGSManager.get().getAppCallback().getFragmentFactory().createSearchInfoFragment();

			String callTag="TMGSSearchInfoDialogFragment";
			if( TMGSManager.get().getAppCallback().isSmartphone())
				fm.beginTransaction().replace( R.id.p4p_tmgs_search_fragment_fullscreen_container, fragment, callTag).commit();
			else
				fragment.show(fm, callTag);
		} catch( Throwable t) {}
	}

	/**
	 * Used to undo a user toggle that was refused.
	 */
	protected void toggleTopicSwitchWithoutCallback() {
		setTopicSwitchCheckedWithoutCallback(!mSetTopicSwitch.isChecked());
	}

	//recompute whether the current search term has a GS folder
	protected void updateSetTopicSwitch() {
		// Nothing is done before any query exists. The switch follows the current query's phrase
		// rather than the text being edited.
		if( mCurrQuery==null)
			return;

		String phrase=mCurrQuery.getPhrase();
		boolean isTopicFolderChecked= TMGSManager.get().getTopicFolderByPhrase(phrase)!=null;

		if( mSetTopicSwitch!=null)
			setTopicSwitchCheckedWithoutCallback( isTopicFolderChecked);
	}

}
