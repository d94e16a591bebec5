/*
 * Connects three filter buttons in a host layout to popup dialog fragments for dates, groups and
 * options, and keeps the current and the previous filter. A button click marks the button active
 * and calls showPopup. showPopup reuses or creates the matching dialog, hands it the current
 * filter and a fresh close-event name in its arguments, places it under the options container and
 * shows it in the host fragment's child fragment manager. When that event comes back through EV,
 * uiEvent adopts the returned filter, refreshes button activation and notifies the host. setFilter
 * does the same update from code, with notification optional.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4plib.R;

/**
 * Serves as the click listener of all three buttons and as the EV receiver for popup-close events,
 * reacting only to the event of the most recently shown popup.
 */
public class TMGSFilterController implements View.OnClickListener, EvReceiver
{
	/**
	 * Chooses which popup showPopup builds, and tells the app callback which button it is asked to
	 * hide.
	 */
	public enum FILTER_POPUP
	{
		DATE,PDFPLACES,OPTIONS
	}

	/**
	 * The host supplies the fragment whose resources and child fragment manager are used, hides
	 * the keyboard before a popup opens, and receives each adopted filter.
	 */
	public interface Callback
	{
		public Fragment getFragment();

		public void hideKeyboard();

		public void onFiltersChanged(TMGSFilter filter);
	}

	/**
	 * Bundle key under which a popup receives the event name it is expected to post when it
	 * closes.
	 */
	public static final String ARG_FILTER_POPUP_CLOSE_EVENT = "FILTER_POPUP_CLOSE_EVENT";
	public static final String ARG_FILTER_OBJ = "FILTER_OBJ";
	public static final String EV_FILTER_POPUP_CLOSED_PREFFIX = "EV_FILTER_POPUP_CLOSED-";

	/**
	 * The date and options buttons get listeners without a null check, so the layout must contain
	 * them; the issues button is optional.
	 */
	protected View mDateFilterBtn;
	protected View mIssuesFilterBtn;
	protected View mOptionsFilterBtn;

	/**
	 * Pixel sizes used only on the non-smartphone layout, for the popup width and for how far it
	 * is shifted upward.
	 */
	protected int mPopupWidthTab;
	protected int mPopupYOffsTab;
	protected View mOptionsContainer;
	protected ViewGroup mRootView;

	protected Callback mHostFragmentCallback;

	/**
	 * mCurrFilter stays null until getCurrentFilter or an update sets it; mPrevFilter holds
	 * whatever the last update replaced.
	 */
	protected TMGSFilter mCurrFilter;
	protected TMGSFilter mPrevFilter;

	protected AppCompatDialogFragment mCurrPopup;
	/**
	 * Event name of the latest popup; uiEvent ignores every other name.
	 */
	protected String mCurrPopupEvent;

	protected TMGSFilterControllerDataProvider mTMGSFilterControllerDataProvider;

	public TMGSFilterController(ViewGroup parent, Callback callback)
	{
		mCurrPopupEvent = null;
		mRootView = parent;

		mHostFragmentCallback = callback;

		mDateFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnDates);
		mDateFilterBtn.setOnClickListener(this);

		mIssuesFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnIssues);
		if (mIssuesFilterBtn != null)
		{
			mIssuesFilterBtn.setOnClickListener(this);
		}

		mOptionsFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnOptions);
		mOptionsFilterBtn.setOnClickListener(this);

		mOptionsContainer = mRootView.findViewById(R.id.tmgs_filter_opts_container);

		// getFragment is called during construction, so the callback must already return a
		// fragment with resources.
		mPopupWidthTab = mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);
		mPopupYOffsTab = mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);

		// Each button is made INVISIBLE, keeping its layout space, when disableIssuesFilter
		// returns true for its popup kind; that single method is asked for all three kinds.
		if (TMGSManager.get() != null && TMGSManager.get().getAppCallback() != null && mHostFragmentCallback != null)
		{
			if (mIssuesFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.PDFPLACES))
			{
				mIssuesFilterBtn.setVisibility(View.INVISIBLE);
			}

			if (mOptionsFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.OPTIONS))
			{
				mOptionsFilterBtn.setVisibility(View.INVISIBLE);
			}

			if (mDateFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.DATE))
			{
				mDateFilterBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Lazily builds a default filter, so popups get a filter object even before any was set.
	 */
	public TMGSFilter getCurrentFilter()
	{
		if (mCurrFilter == null)
		{
			mCurrFilter = new TMGSFilter.Builder().build();
		}

		return mCurrFilter;
	}

	public TMGSFilter getPreviousFilter()
	{
		return mPrevFilter;
	}

	/**
	 * Falls back to the default provider when none was set, including after a null was passed to
	 * the setter.
	 */
	public TMGSFilterControllerDataProvider getTMGSFilterControllerDataProvider()
	{
		if (mTMGSFilterControllerDataProvider == null)
		{
			mTMGSFilterControllerDataProvider = new DefaultTMGSFilterControllerDataProvider();
		}

		return mTMGSFilterControllerDataProvider;
	}

	public void hidePopup()
	{
		if (mCurrPopup != null)
		{
			mCurrPopup.dismiss();
		}
	}

	@Override
	public void onClick(View v)
	{
		// The activation set here lasts while the popup is open; updateFilterButtonsState later
		// recomputes it from the filter.
		if (v == mDateFilterBtn)
		{
			mDateFilterBtn.setActivated(true);
			showPopup(FILTER_POPUP.DATE);
		}
		else if (v == mIssuesFilterBtn)
		{
			mIssuesFilterBtn.setActivated(true);
			showPopup(FILTER_POPUP.PDFPLACES);
		}
		else if (v == mOptionsFilterBtn)
		{
			mOptionsFilterBtn.setActivated(true);
			showPopup(FILTER_POPUP.OPTIONS);
		}
	}

	/**
	 * Builds a name such as the prefix followed by the current milliseconds and stores it in the
	 * popup arguments so the popup can post it. It registers this controller for that name and
	 * remembers it for uiEvent. The popup parameter is not read.
	 */
	protected void registerForPopupCloseEvent(Fragment popup, Bundle outArgs)
	{
		String eventName = EV_FILTER_POPUP_CLOSED_PREFFIX + System.currentTimeMillis();
		outArgs.putString(ARG_FILTER_POPUP_CLOSE_EVENT, eventName);
		EV.register(eventName, this);
		mCurrPopupEvent = eventName;
	}

	public void setFilter(TMGSFilter filter, boolean notify)
	{
		// Unchanged means the same reference or equals: null to null gives false, null to a filter
		// gives true. The previous filter and the buttons update either way.
		boolean hasChanged = mCurrFilter != filter && (mCurrFilter == null || !mCurrFilter.equals(filter));
		mPrevFilter = mCurrFilter;
		mCurrFilter = filter;
		updateFilterButtonsState();
		if (notify && hasChanged)
		{
			mHostFragmentCallback.onFiltersChanged(mCurrFilter);
		}
	}

	public void setTMGSFilterControllerDataProvider(TMGSFilterControllerDataProvider tmgsFilterControllerDataProvider)
	{
		mTMGSFilterControllerDataProvider = tmgsFilterControllerDataProvider;
	}

	protected void showPopup(FILTER_POPUP pt)
	{
		// All three popup kinds share the tag "TMGSFilterOptionsFragment". An existing fragment
		// under that tag is reused only when it is of the matching type; otherwise the app's
		// fragment factory creates a new one.
		mHostFragmentCallback.hideKeyboard();
		switch (pt)
		{
			case DATE:
				FragmentManager fm = mHostFragmentCallback.getFragment().getChildFragmentManager();
				TMGSFilterDatesFragment datesF = fm.findFragmentByTag("TMGSFilterOptionsFragment") instanceof TMGSFilterDatesFragment ? (TMGSFilterDatesFragment) fm.findFragmentByTag("TMGSFilterOptionsFragment") : null;
				if (datesF == null)
				{
					datesF = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterDatesFragment();
				}

				Bundle datesFragArgs = new Bundle();
				// Each show registers a new event name, replacing the one uiEvent listens for.
				registerForPopupCloseEvent(datesF, datesFragArgs);
				datesFragArgs.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
				datesFragArgs.putString("PREDEF_OPTIONS_STR", TMGSManager.get().getAppCallback().getFilterDateSetParam());
				// Date bounds come from the data provider and are passed as epoch milliseconds.
				datesFragArgs.putLong("MIN_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMinSearchDate().getTime());
				datesFragArgs.putLong("MAX_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMaxSearchDate().getTime());

				// The range limit is put into the arguments only when the provider returns one.
				String allowedDateRange = getTMGSFilterControllerDataProvider().getSelectableDateRangeLimitParam();
				if (allowedDateRange != null)
				{
					datesFragArgs.putString("SELECTED_DATES_RANGE_LIMIT", allowedDateRange);
				}


				datesF.setArguments(datesFragArgs);

				datesF.setGravity(Gravity.LEFT | Gravity.TOP);

				Rect popupAnchorR = new Rect();
				Rect rootViewR = new Rect();

				mOptionsContainer.getGlobalVisibleRect(popupAnchorR);
				mRootView.getWindowVisibleDisplayFrame(rootViewR);

				// Smartphone layout: the popup spans the full visible window width, starts at the
				// container's left edge relative to the window frame, and sits at the container's
				// bottom.
				if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout))
				{
					datesF.setPositionX(popupAnchorR.left - rootViewR.left, mOptionsContainer);
					datesF.setPositionY(popupAnchorR.bottom, mOptionsContainer);
					datesF.setWidth(rootViewR.width());
				}
				else
				{
					datesF.setPositionY(popupAnchorR.bottom - mPopupYOffsTab, mOptionsContainer);

					Rect filterBtnR = new Rect();
					mDateFilterBtn.getGlobalVisibleRect(filterBtnR);

					// Centers the popup under the button. Example: button left 400, frame left 0,
					// popup width 600 and button width 100 give x = 400 - 0 - 300 + 50 = 150. The
					// popup then spans 150 to 750 with its center at 450, the button's center.
					datesF.setPositionX(filterBtnR.left - rootViewR.left - (mPopupWidthTab >> 1) + (mDateFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
					datesF.setWidth(mPopupWidthTab);

				}

				// A reused fragment that is already added is not shown again; it only receives the
				// new arguments and position.
				if (!datesF.isAdded())
				{
					datesF.show(fm, "TMGSFilterOptionsFragment");
				}
				return;

			case OPTIONS:
				fm = mHostFragmentCallback.getFragment().getChildFragmentManager();
				TMGSFilterOptionsFragment optionsF = fm.findFragmentByTag("TMGSFilterOptionsFragment") instanceof TMGSFilterOptionsFragment ? (TMGSFilterOptionsFragment) fm.findFragmentByTag("TMGSFilterOptionsFragment") : null;
				if (optionsF == null)
				{
					optionsF = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterOptionsFragment();
				}

				Bundle optionsFragArgs = new Bundle();
				registerForPopupCloseEvent(optionsF, optionsFragArgs);
				optionsFragArgs.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
				// The options popup also receives two flags read from the current filter.
				optionsFragArgs.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", getCurrentFilter().hideBoughtIssuesOption());
				optionsFragArgs.putBoolean("SHOW_MODE_ISSUES_OPTTION", getCurrentFilter().showIssuesTypeOption());
				optionsF.setArguments(optionsFragArgs);

				optionsF.setGravity(Gravity.LEFT | Gravity.TOP);

				popupAnchorR = new Rect();
				rootViewR = new Rect();

				mOptionsContainer.getGlobalVisibleRect(popupAnchorR);
				mRootView.getWindowVisibleDisplayFrame(rootViewR);

				if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout))
				{
					optionsF.setPositionY(popupAnchorR.bottom, mOptionsContainer);
					optionsF.setPositionX(popupAnchorR.left - rootViewR.left, mOptionsContainer);
					optionsF.setWidth(rootViewR.width());
				}
				else
				{
					optionsF.setPositionY(popupAnchorR.bottom - mPopupYOffsTab, mOptionsContainer);

					Rect filterBtnR = new Rect();
					mOptionsFilterBtn.getGlobalVisibleRect(filterBtnR);

					optionsF.setPositionX(filterBtnR.left - rootViewR.left - (mPopupWidthTab >> 1) + (mOptionsFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
					optionsF.setWidth(mPopupWidthTab);
				}

				if (!optionsF.isAdded())
				{
					optionsF.show(fm, "TMGSFilterOptionsFragment");
				}
				return;

			case PDFPLACES:
				// Without an issues button there is no groups popup, since tablet positioning
				// measures that button.
				if(mIssuesFilterBtn == null)
				{
					return;
				}

				fm = mHostFragmentCallback.getFragment().getChildFragmentManager();
				TMGSFilterGroupsFragment groupsF = fm.findFragmentByTag("TMGSFilterOptionsFragment") instanceof TMGSFilterGroupsFragment ? (TMGSFilterGroupsFragment) fm.findFragmentByTag("TMGSFilterOptionsFragment") : null;
				if (groupsF == null)
				{
					groupsF = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterGroupsFragment();
				}

				Bundle groupsFragArgs = new Bundle();
				registerForPopupCloseEvent(groupsF, groupsFragArgs);
				groupsFragArgs.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
				// The searchable groups are passed as a list of their ids.
				groupsFragArgs.putIntegerArrayList("GROUP_IDS_ARRAY_LIST", Group.convertToIdsArrayList(getTMGSFilterControllerDataProvider().getSearchableGroups()));
				groupsF.setArguments(groupsFragArgs);

				groupsF.setGravity(Gravity.LEFT | Gravity.TOP);

				popupAnchorR = new Rect();
				rootViewR = new Rect();

				mOptionsContainer.getGlobalVisibleRect(popupAnchorR);
				mRootView.getWindowVisibleDisplayFrame(rootViewR);

				if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout))
				{
					groupsF.setPositionY(popupAnchorR.bottom, mOptionsContainer);
					groupsF.setPositionX(popupAnchorR.left - rootViewR.left, mOptionsContainer);
					groupsF.setWidth(rootViewR.width());
				}
				else
				{
					groupsF.setPositionY(popupAnchorR.bottom - mPopupYOffsTab, mOptionsContainer);

					Rect filterBtnR = new Rect();
					mIssuesFilterBtn.getGlobalVisibleRect(filterBtnR);

					groupsF.setPositionX(filterBtnR.left - rootViewR.left - (mPopupWidthTab >> 1) + (mIssuesFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
					groupsF.setWidth(mPopupWidthTab);
				}

				if (!groupsF.isAdded())
				{
					groupsF.show(fm, "TMGSFilterOptionsFragment");
				}
				return;

			default:
				break;
		}
	}

	@Override
	public boolean uiEvent(String name, Object params)
	{
		// Only the latest popup's event counts. Non-null params are cast to TMGSFilter and adopted
		// without the equality check setFilter uses, so the host is notified even when the filter
		// is equal. Null params mean no result; the buttons are only refreshed, which clears the
		// activation onClick set when that part of the filter is default.
		if (name.equals(mCurrPopupEvent))
		{
			if (params != null)
			{
				TMGSFilter f = (TMGSFilter) params;
				mPrevFilter = getCurrentFilter();
				mCurrFilter = f;

				updateFilterButtonsState();

				mHostFragmentCallback.onFiltersChanged(mCurrFilter);
			}
			updateFilterButtonsState();
		}

		// Returns false in every case.
		return false;
	}

	/**
	 * Each button is active only when its part of the filter differs from the default; with no
	 * filter, all are inactive.
	 */
	public void updateFilterButtonsState()
	{
		mDateFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isNonDefaultDateSetup());
		if (mIssuesFilterBtn != null)
		{
			mIssuesFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isNonDefaultSelectedGroupsSetup());
		}
		mOptionsFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isNonDefaultOptionsSetup());
	}
}
