/*
 * Shows a kiosk screen with two issue slots, one per group type, plus an adverts list and a
 * settings button. Tapping a slot's date button opens a date filter popup. The date chosen there
 * comes back as an evChangeDateForGroup event, which makes setupGroups pick that date's html or
 * pdf issue and bind it to the slot's holder. Bus events registered in onResume all go through
 * uiEvent, and the selected and latest dates per group survive recreation through the saved-state
 * bundle. Each slot's holder also shifts its magazine progress view when that view would extend
 * past the screen's right edge.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.BaseIssueFragment;
import com.obnomex.app.gui.BaseIssueItemViewHolder;
import com.obnomex.app.gui.KioskAdLinearDividerItemDecoration;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.ui.IssueItemViewHolder;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Keeps a current date (the one picked in the filter) and a latest date for each of the two
 * groups, plus the last seen update date of the pdf data source.
 */
@SuppressWarnings({"FieldCanBeLocal", "rawtypes"})
public class KioskFragment extends BaseIssueFragment implements View.OnClickListener, EvReceiver {

	public static final String ARG_SHOW_SPECIFIC_GROUP = "argShowGroup";
	// Appended to "FAZ" or "FAS" to build the bundle keys for the latest dates, for example
	// "FAZ_latest".
	private static final String LATEST_DATE_POSTFIX = "_latest";
	// Set to true when evAppInitDone arrives while the UI cannot handle events, so that the next
	// loadData call from onResume or the accumulator forces a reload.
	protected boolean mForceLoad = false;

	protected ViewGroup mFazLayout;
	protected Date mCurrentFazIssueDate;
	protected Date mLatestFazIssueDate;
	protected ViewGroup mFasLayout;
	protected Date mCurrentFasIssueDate;
	protected Date mLatestFasIssueDate;
	// Cached date of the "p4pPdfPlaces" data source from the last evAppInitDone; a different time
	// on the next event counts as a pdf update.
	protected Date mLatestPdfPlaceUpdateDate;
	protected View mGroupsLoadingView;
	private View mAdvertsDivider;
	private RecyclerView mAdvertsRecyclerView;
	private KioskAdvertsAdapter mAdvertsAdapter;
	// Created lazily on the first onResume and kept across later resumes.
	private KioskReloadAccumulator mLoader;
	protected KioskIssueItemViewHolder mFazItem;
	protected KioskIssueItemViewHolder mFasItem;
	private TextView mFazDateButton;
	private TextView mFasDateButton;
	private View mSettingsButton;
	private final CoroutineRunner runner = new CoroutineRunner(LibraryFragment.class.toString());

	@Override
	public void onClick(View view){
		if (view == mSettingsButton){
			getMainActivity().showSettings();
		}
		if (view == mFazDateButton){
			setupIssueGroupFilter(FAZUserIssuesPolicy.GroupType.FAZGroup, mFazDateButton, mCurrentFazIssueDate);
		} else if (view == mFasDateButton){
			setupIssueGroupFilter(FAZUserIssuesPolicy.GroupType.FASGroup, mFasDateButton, mCurrentFasIssueDate);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null){
			mCurrentFazIssueDate = (Date) savedInstanceState.getSerializable("FAZ");
			mCurrentFasIssueDate = (Date) savedInstanceState.getSerializable("FAS");
			mLatestFazIssueDate = (Date) savedInstanceState.getSerializable("FAZ" + LATEST_DATE_POSTFIX);
			mLatestFasIssueDate = (Date) savedInstanceState.getSerializable("FAS" + LATEST_DATE_POSTFIX);
		}
	}

	@Nullable @Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_kiosk, container, false);

		mGroupsLoadingView = rootView.findViewById(R.id.issues_progress);
		mSettingsButton = rootView.findViewById(R.id.settings_button);
		mSettingsButton.setOnClickListener(this);
		mFazLayout = rootView.findViewById(R.id.kiosk_faz_issue);
		mFazDateButton = mFazLayout.findViewById(R.id.issue_date);
		mFazDateButton.setOnClickListener(this);
		mFasLayout = rootView.findViewById(R.id.kiosk_fas_issue);
		mFasDateButton = mFasLayout.findViewById(R.id.issue_date);
		mFasDateButton.setOnClickListener(this);
		mFazItem = new KioskIssueItemViewHolder(mFazLayout, this);
		mFasItem = new KioskIssueItemViewHolder(mFasLayout, this);

		mAdvertsDivider = rootView.findViewById(R.id.adverts_divider);
		mAdvertsRecyclerView = rootView.findViewById(R.id.adverts_rv);
		if (mAdvertsRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
			GridLayoutManager layoutManager = (GridLayoutManager) mAdvertsRecyclerView.getLayoutManager();
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					Advertisement adv = getAdvertsAdapter(KioskFragment.this).getItem(position);
					if (adv != null && KioskAdvertsAdapter.isAdvertisementLandscape(adv)) {
						return 2;
					} else {
						return 1;
					}
				}
			});
		} else if (mAdvertsRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			mAdvertsRecyclerView.addItemDecoration(new KioskAdLinearDividerItemDecoration());
		}
		mAdvertsAdapter = new KioskAdvertsAdapter(this);
		mAdvertsRecyclerView.setAdapter(mAdvertsAdapter);
		return rootView;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		runner.cleanUp();
		// The holders' layout listeners joined the window's observer, which outlives this view.
		ViewTreeObserver windowObserver = requireActivity().getWindow().getDecorView().getViewTreeObserver();
		windowObserver.removeOnGlobalLayoutListener(mFazItem);
		windowObserver.removeOnGlobalLayoutListener(mFasItem);
	}

	@Override
	public void onResume(){
		super.onResume();

		EV.register("evAppInitDone", this);
		EV.register("ISSUES_TYPE_CHANGED", this); // Issues type changed, so re-setup that group.
		EV.register("evChangeDateForGroup", this); // Date changed for the FAZ or FAS group.
		EV.register("evExternalAboCheckStatusValid", this);
		EV.register("evExternalAboCheckStatusInvalid", this);
		EV.register("evExternalAboCheckStatusFailedToCheck", this);
		EV.register("evDateFilterDismiss", this);
		if (mLoader == null) {
			mLoader = new KioskReloadAccumulator();
		}

		loadData(mForceLoad);
		loadAds();
		if (!getMainActivity().splashDisplayed()){
			FAZTrackingManager.get().trackView("Kiosk");
		}

		// Re-adjust the magazine progress padding once the layout has settled.
		App.get().runOnUiThread(() -> {
			if (mFazItem != null) {
				mFazItem.onGlobalLayout();
			}
			if (mFasItem != null) {
				mFasItem.onGlobalLayout();
			}
		}, 500);

		updateProfileButton();
	}

	// Empty in this class, so the calls from onResume, uiEvent and the accumulator do nothing
	// unless a subclass overrides it.
	protected void loadData(boolean afterAppInitDone){
	}

	// Does nothing while the app state is null. Otherwise the adverts list and its divider are
	// shown only when the adapter holds at least one item. The divider is null-checked because the
	// current layout may not contain it.
	private void loadAds(){
		if (App.get().getState() != null) {
			mAdvertsAdapter.loadAdverts(App.get().getState().getAdvertisments());
			if (mAdvertsAdapter.getItemCount() > 0) {
				mAdvertsRecyclerView.setVisibility(View.VISIBLE);
				if (mAdvertsDivider != null) {
					mAdvertsDivider.setVisibility(View.VISIBLE);
				}
			} else {
				mAdvertsRecyclerView.setVisibility(View.GONE);
				if (mAdvertsDivider != null) {
					mAdvertsDivider.setVisibility(View.GONE);
				}
			}
		}
	}

	// Returns a new empty list for any input here. Because it is never null, setupIssueGroupFilter
	// opens the popup even when no issues exist.
	protected List<Issue> getIssuesByGroups(List<Group> groups){
		List<Issue> issues = new ArrayList<>();
		return issues;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState){
		super.onSaveInstanceState(outState);

		if (mCurrentFazIssueDate != null){
			outState.putSerializable("FAZ", mCurrentFazIssueDate);
		}
		if (mCurrentFasIssueDate != null){
			outState.putSerializable("FAS", mCurrentFasIssueDate);
		}
		if (mLatestFazIssueDate != null){
			outState.putSerializable("FAZ" + LATEST_DATE_POSTFIX, mLatestFazIssueDate);
		}
		if (mLatestFasIssueDate != null){
			outState.putSerializable("FAS" + LATEST_DATE_POSTFIX, mLatestFasIssueDate);
		}
	}

	// Empty in this class. uiEvent calls it for ISSUES_TYPE_CHANGED with the groups of the changed
	// type and forceLoad false.
	protected void loadData(final List<Group> groups, final FAZUserIssuesPolicy.GroupType type, final boolean forceLoad){
	}

	// Hides the whole slot when issues is null or empty. The buttons and their divider reflect
	// which formats exist for the date. A non-null issueType overrides the policy's stored type
	// for the group. When only one format exists, that one is bound. When both exist, the bound
	// format is the one matching the preferred type, and neither is bound if that type is neither
	// "html" nor "pdf". Example: html and pdf both found and the type is "pdf": the first block is
	// skipped because the type is not html and a pdf exists, so the second block bolds the e-paper
	// button and binds the pdf issue.
	protected void setupGroups(FAZUserIssuesPolicy.GroupType type, final List<Issue> issues, final ViewGroup layout, final IssueItemViewHolder itemHolder, Date date, final String issueType){
		layout.setVisibility((issues != null && issues.size() != 0) ? View.VISIBLE : View.GONE);

		Pair<Issue, Issue> issuesByDate = getIssuesByDate(date, issues);
		Issue currenthtmlIssue = issuesByDate.first;
		Issue currentpdfIssue = issuesByDate.second;

		TextView multimediaButton = layout.findViewById(R.id.multimedia_ausgabe_button);
		TextView epaperButton = layout.findViewById(R.id.e_paper_button);

		multimediaButton.setVisibility(currenthtmlIssue == null ? View.GONE : View.VISIBLE);
		epaperButton.setVisibility(currentpdfIssue == null ? View.GONE : View.VISIBLE);
		layout.findViewById(R.id.buttons_divider).setVisibility(currenthtmlIssue == null || currentpdfIssue == null ? View.GONE : View.VISIBLE);

		FAZUserIssuesPolicy policy = (FAZUserIssuesPolicy)FAZApp.get().getUserIssuesPolicy();
		String userType = policy.getIssueType(type);
		final String shouldDisplay = issueType != null ? issueType : userType;
		if (currenthtmlIssue != null){
			if (shouldDisplay.equals("html") || currentpdfIssue == null){
				activateButtons(multimediaButton, epaperButton);
				itemHolder.setup(currenthtmlIssue);
			}
		}
		if (currentpdfIssue != null){
			if (shouldDisplay.equals("pdf") || currenthtmlIssue == null){
				activateButtons(epaperButton, multimediaButton);
				itemHolder.setup(currentpdfIssue);
			}
		}
	}

	// Bolds the active button and resets the other to the regular weight, so the two never both
	// look selected.
	private void activateButtons(TextView activeButton, TextView inactiveButton){
		activeButton.setTypeface(ResourcesCompat.getFont(App.get(), R.font.source_sans3_bold));
		inactiveButton.setTypeface(ResourcesCompat.getFont(App.get(), R.font.source_sans3_regular));
	}

	// Matches release dates by Date.equals, so the times must agree to the millisecond. Any
	// filetype other than "html" fills the pdf slot. A later match overwrites an earlier one, so
	// the last matching issue in the list wins. A null list gives a pair of nulls.
	private Pair<Issue, Issue> getIssuesByDate(Date date, List<Issue> issues){
		Issue htmlResult = null;
		Issue pdfResult = null;
		if (issues != null){
			for (Issue issue : issues){
				if (issue.getReleaseDateFull().equals(date)){
					if (issue.getFiletype().equals("html")){
						htmlResult = issue;
					} else {
						pdfResult = issue;
					}
				}
			}
		}

		return new Pair<>(htmlResult, pdfResult);
	}

	// The button stays activated while the popup is open, until evDateFilterDismiss for that group
	// clears it.
	private void setupIssueGroupFilter(FAZUserIssuesPolicy.GroupType groupType, TextView fromView, Date currentIssueDate){
		List<Group> groups = FAZUserIssuesPolicy.getGroupsForType(groupType);
		List<Issue> availableIssues = getIssuesByGroups(groups);
		if (availableIssues != null){
			fromView.setActivated(true);

			KioskDateFilterFragment fragment = new KioskDateFilterFragment();
			fragment.setAnchorView(fromView);
			fragment.setIssues(availableIssues, currentIssueDate, groups, groupType);
			fragment.show(getActivity().getSupportFragmentManager(), "KioskDatePopup");
		}
	}

	// Static accessor used by the span-size lookup to reach the adapter field at lookup time.
	static KioskAdvertsAdapter getAdvertsAdapter(KioskFragment f) {
		return f.mAdvertsAdapter;
	}

	// Built with a 2000 ms span and the key evDocAccessUpdated. Each batch it delivers triggers a
	// single loadData with the current mForceLoad. uiEvent only acknowledges evDocAccessUpdated,
	// so any reload for that event happens here.
	private class KioskReloadAccumulator extends EventAccumulator {

		public KioskReloadAccumulator() {
			super(2000L, "evDocAccessUpdated");
		}

		@Override
		public void onAccumulatedEvents(List<AccumulatedEvent> accumulatedEvents) {
			loadData(mForceLoad);
		}
	}

	// Marks the settings button as activated only when a first valid external subscription exists
	// and also reports itself valid.
	private void updateProfileButton() {
		boolean active = false;
		ExternalAbo outstanding = App.get().getAccessPolicy().getFirstValidExternalAbo();
		if (outstanding != null && outstanding.isValid()) {
			active = true;
		}
		mSettingsButton.setActivated(active);
	}

	@Override
	public boolean uiEvent(String event, Object data){
		if (!canHandleUIEvent()) {
			if (event.equals("evAppInitDone")) {
				mForceLoad = true;
			}
			return false;
		}
		if (event.equals("evAppInitDone")){
			boolean pdfsUpdated = false;
			AppState state = (AppState) data;
			try {
				Date pdfUpdateDate = state.getDataSourceByKey("p4pPdfPlaces").getCachedDate();
				if (mLatestPdfPlaceUpdateDate == null || mLatestPdfPlaceUpdateDate.getTime() != pdfUpdateDate.getTime()){
					mLatestPdfPlaceUpdateDate = new Date(pdfUpdateDate.getTime());
					pdfsUpdated = true;
				} else if (state.getDataSourceByKey("p4pPdfPlaces").getStatus() == P4PDataSource.STATUS.LOADED_SERVER){
					pdfsUpdated = true;
				}
			} catch (Throwable ignored){
			}
			loadData(pdfsUpdated || mForceLoad);
			loadAds();

			return true;
		}
		if (event.equals("evDocAccessUpdated")){
			return true;
		} else if (event.equals("evExternalAboCheckStatusValid") || event.equals("evExternalAboCheckStatusInvalid") || event.equals("evExternalAboCheckStatusFailedToCheck")){
			updateProfileButton();
			loadAds();
			return true;
		}
		if (event.equals("ISSUES_TYPE_CHANGED")){
			if (data instanceof FAZUserIssuesPolicy.GroupType) {
				FAZUserIssuesPolicy.GroupType type = (FAZUserIssuesPolicy.GroupType) data;
				List<Group> groups = FAZUserIssuesPolicy.getGroupsForType(type);
				loadData(groups, type, false);
				return true;
			}
		} else if (event.equals("evChangeDateForGroup")){
			Object arr[] = (Object[])data;
			List<Group> groups = (List<Group>)arr[0];
			FAZUserIssuesPolicy.GroupType type = (FAZUserIssuesPolicy.GroupType)arr[1];
			Date date = (Date)arr[2];
			List<Issue> issues = getIssuesByGroups(groups);
			if (type == FAZUserIssuesPolicy.GroupType.FAZGroup){
				mCurrentFazIssueDate = date;
				setupGroups(type, issues, mFazLayout, mFazItem, date, null);
			} else if (type == FAZUserIssuesPolicy.GroupType.FASGroup){
				mCurrentFasIssueDate = date;
				setupGroups(type, issues, mFasLayout, mFasItem, date, null);
			}
			return true;
		} else if (event.equals("evDateFilterDismiss") && data instanceof  FAZUserIssuesPolicy.GroupType){
			FAZUserIssuesPolicy.GroupType groupType = (FAZUserIssuesPolicy.GroupType)data;
			if (groupType == FAZUserIssuesPolicy.GroupType.FAZGroup){
				mFazDateButton.setActivated(false);
			} else {
				mFasDateButton.setActivated(false);
			}
			return true;
		}
		return false;
	}

	// Binds a slot's main issue and also drives a sub-holder for its supplement issue. Listens for
	// global layout to reposition the supplement's progress view, and for bus events that ask to
	// download an issue.
	public static class KioskIssueItemViewHolder extends BaseIssueItemViewHolder implements ViewTreeObserver.OnGlobalLayoutListener {

		private BaseIssueItemViewHolder mMagazineViewHolder;
		private View mDownloadButton;

		/**
		 * The slot's date label is added to the base class's mDateText list, which is created if
		 * null. The holder registers as a layout listener on the slot's own observer and as a
		 * receiver for two bus events.
		 */
		public KioskIssueItemViewHolder(View layout, P4PBaseMyIssuesFragment fragment) {
			super(layout.findViewById(R.id.main_issue), fragment);
			mMagazineViewHolder = new BaseIssueItemViewHolder(layout.findViewById(R.id.beilage_issue), fragment);
			mDownloadButton = layout.findViewById(R.id.download_button);
			TextView dateView = layout.findViewById(R.id.issue_date);
			if (dateView != null) {
				if (mDateText == null) {
					mDateText = new ArrayList<>(1);
				}
				mDateText.add(dateView);
			}
			layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
			EV.register("EVENT_OPEN_ISSUE_ON_LOG_IN_FROM_PAYWALL", this);
			EV.register("evPayLibPurchaseSuccess", this);
		}

		@Override
		protected boolean loadBigCover() {
			return true;
		}

		@Override
		public void onGlobalLayout() {
			View magazineProgress = mMagazineViewHolder.itemView.findViewById(R.id.magazine_cover_progress);
			if (magazineProgress != null && mFragment != null && mFragment.getActivity() != null && !mFragment.isRemoving() && mFragment.isAdded()) {
				int[] position = new int[2];
				magazineProgress.getLocationInWindow(position);
				DisplayMetrics displayMetrics = new DisplayMetrics();
				mFragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int offset = 0;
				int width = displayMetrics.widthPixels;
				int delta = (position[0] + magazineProgress.getWidth()) - width;
				if (delta > 0) {
					offset = delta - mFragment.getResources().getDimensionPixelSize(R.dimen.kiosk_progress_margin);
				}
				if (magazineProgress.getPaddingRight() != offset) {
					magazineProgress.setPadding(0, 0, offset, 0);
					magazineProgress.requestLayout();
				}
			}
		}

		@Override
		public void setup(Issue issue) {
			super.setup(issue);

			Issue beilage = FAZUserIssuesPolicy.getBeilageIssue(issue);
			if (beilage != null) {
				mMagazineViewHolder.setup(beilage);
				mMagazineViewHolder.itemView.setVisibility(View.VISIBLE);
			} else {
				mMagazineViewHolder.itemView.setVisibility(View.GONE);
			}
			onGlobalLayout();
		}

		@Override
		protected void setupBuyButton(View buyButton) {
			super.setupBuyButton(buyButton);

			if (buyButton instanceof TextView) {
				ExternalAbo outstanding = App.get().getAccessPolicy().getFirstValidExternalAbo();
				boolean hasValidAbo = outstanding != null && outstanding.isValid();
				int textId = hasValidAbo ? R.string.readIssue : R.string.buyIssue;
				String text = buyButton.getContext().getString(textId);
				((TextView)buyButton).setText(text);
			}
		}

		@Override
		protected void setupCover(ImageView cover) {
			String newImageVersion = mIssue.getCoverVersion();
			String newImageTag = mIssue.getCoverUrl(loadBigCover());
			boolean needReload = true;
			if (cover.getDrawable() != null && mImageTagLoaded != null && mImageVersionLoaded != null) {
				if (mImageTagLoaded.equalsIgnoreCase(newImageTag) && mImageVersionLoaded.equalsIgnoreCase(newImageVersion)) {
					needReload = false;
				}
			}
			if (needReload) {
				mImageTagLoaded = newImageTag;
				mImageVersionLoaded = newImageVersion;
				super.setupCover(cover);
			}
		}

		@Override
		protected void setupTitle(TextView titleLabel) {
			if (mIssue != null && FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) {
				titleLabel.setText(R.string.fazWocheName);
			} else {
				super.setupTitle(titleLabel);
			}
		}

		@Override
		public boolean uiEvent(String key, Object data) {
			if (Objects.equals(key, "EVENT_OPEN_ISSUE_ON_LOG_IN_FROM_PAYWALL")) {
				Issue issue = (Issue)data;
				App.get().getIssueActionPolicy().downloadIssue(issue, this);
			} else if (Objects.equals(key, "evPayLibPurchaseSuccess")) {
				PurchaseTag tag = (PurchaseTag)data;
				Issue issue = tag.mDoc;
				if (issue != null) {
					App.get().getIssueActionPolicy().downloadIssue(issue, this);
				}
			}
			return super.uiEvent(key, data);
		}

	}
}
