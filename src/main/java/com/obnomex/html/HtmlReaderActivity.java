/*
 * Shows an issue's HTML pages in a ViewPager. The group and issue come from intent extras in
 * onCreate or from jumpToDocument, and the subclass builds an HtmlInterface for them. A background
 * LoadHtmlTask loads that interface, and on success its main adapter is installed. Adapters can be
 * stacked: pushPagerAdapter saves the current adapter and page, and back presses pop them until
 * the stack is empty, then finish. When either download URL template is set, a receiver is
 * registered between onStart and onStop, each page selection requests that page and the next, and
 * readiness callbacks go to the current adapter. Ids, paths and templates are mirrored into the
 * intent so onCreate can rebuild the same state.
 */
package com.obnomex.html;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public abstract class HtmlReaderActivity extends P4PBaseActivity implements ViewPager.OnPageChangeListener, PdfPPDService.PPDListener {

	public static final String EXTRA_HTML_GROUP_ID = "HTML_GROUP_ID";
	public static final String EXTRA_HTML_ISSUE_ID = "HTML_ISSUE_ID";
	public static final String EXTRA_HTML_INDEX_FILE_PATH = "HTML_INDEX_FILE_PATH";
	public static final String EXTRA_HTML_RELEASE_DATE = "HTML_RELEASE_DATE";
	public static final String EXTRA_HTML_TITLE = "HTML_TITLE";
	public static final String EXTRA_HTML_PREVIEW_MAX_PAGES = "HTML_PREVIEW_MAX_PAGES";
	public static final String EXTRA_CLOUD_BOOKMARK_JSON = "HTML_CLOUD_BOOKMARK_JSON";
	public static final String EXTRA_BOOKMARKS_PREFFIX = "HTML_BOOKMARKS_PREFFIX";

	public static final boolean DBG = false;
	public static final String DBG_TAG = "HtmlReaderActivity";
	public static final String EXTRA_HTML_START_PAGE_IDX = "HTML_START_PAGE_IDX";
	public static final int PREVIEW_MODE_ALL_PAGES = 0;

	/**
	 * Runs the interface's loading off the UI thread and reports back on the UI thread through
	 * fireHtmlLoadingDone. Any Throwable from loading becomes false, so the activity is still
	 * notified when loading fails.
	 */
	class LoadHtmlTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean performLoad(Void... params) {
			try {
				return mHtmlInterface.performLoadingHtmlIssue();
			} catch (Throwable t) {
				t.printStackTrace();
				return false;
			}
		}
		
		protected void notifyLoadingDone(Boolean result) {
			fireHtmlLoadingDone(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return performLoad(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			notifyLoadingDone(result);
		}
		
	}

	/**
	 * Snapshot of the pager's adapter and current item, taken at construction. The cast requires
	 * the pager's adapter to be an HtmlPagerAdapter or null.
	 */
	protected class PagerStateHistory {
		HtmlPagerAdapter adapter;
		int pageIndex;
		
		public PagerStateHistory(ViewPager pager) {
			this.adapter = (HtmlPagerAdapter) pager.getAdapter();
			this.pageIndex = pager.getCurrentItem();
		}
		
	}

	private InputMethodManager mInputMethodManager;

	protected String mHtmlTitle;
	protected Group mGroup;
	protected Issue mDoc;

	protected Date mIssueReleaseDate;
	/**
	 * Millisecond form of the release date, stored in the intent; onCreate gets -1 when the extra
	 * is absent.
	 */
	protected long mIssueReleaseDateMillis;

	protected File mHtmlRootDirFile;
	protected String mHtmlRootDirPath;
	
	/**
	 * Null unless the page-by-page download applies; isPPDMode is true when either template is
	 * non-null.
	 */
	protected String mPPDZipUrlTemplate = null;
	protected String mPPDAkamaiZipUrlTemplate = null;
	protected boolean mSecureDownload = false;

	protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
	protected int mGroupId;
	protected int mIssueId;

	protected ViewPager mPager;
	protected HtmlPagerAdapter mAdapter;
	/**
	 * Previous adapters with their pages, restored by popPagerAdapter; their caches are destroyed
	 * on a document jump and in onDestroy.
	 */
	protected Stack<PagerStateHistory> mPagerHistory = new Stack<>();
	protected HtmlInterface mHtmlInterface;

	protected CloudBookmark mCloudBookmark;

	/**
	 * Set only after a tracking call succeeds, so an issue opening is reported at most once per
	 * activity.
	 */
	protected boolean mOpeningIssueTracked = false;

	/**
	 * True between onStart and onStop; jumpToDocument uses it to re-register the receiver at once,
	 * since otherwise onStart does it.
	 */
	private boolean mStarted = false;

	@Override
	public void finish() {
		// Releasing and nulling the interface makes a load that finishes later a no-op in
		// fireHtmlLoadingDone.
		if (mHtmlInterface != null) {
			mHtmlInterface.release();
			mHtmlInterface = null;
		}
		super.finish();
	}
	
	/**
	 * Called on the UI thread. On success it installs the main adapter at page 0. It then calls
	 * onPageSelected(0) by hand so the first page's files are requested, and any exception from
	 * that call is swallowed. Tracking and the subclass hook run whether loading succeeded or not.
	 */
	protected void fireHtmlLoadingDone(boolean result) {
		if (mHtmlInterface == null) {
			return;
		}
		if (result) {
			setPagerAdapter(mHtmlInterface.getMainAdapter(), 0);
			try {
				onPageSelected(0);
			} catch (Throwable t) {
			}
		}
		trackOpeningIssue();
		onHtmlLoadingDone(result);
	}

	/**
	 * Subclass hook after each load; empty by default.
	 */
	protected void onHtmlLoadingDone(boolean result) {

	}

	/**
	 * The returned interface's performLoadingHtmlIssue runs on the background thread, and
	 * getMainAdapter is used only after it returns true.
	 */
	protected abstract HtmlInterface initHtmlInterface(Group group, Issue doc, String htmlRootDirPath);
	
	public boolean isPPDMode() {
		return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
	}
	
	/**
	 * No secondary template here; secure download comes from the app's download policy.
	 */
	public boolean jumpToDocument(int newGroupId, int issueId, String htmlRootDirPath, String ppdUrlTemplate, String htmlTitle) {
		return jumpToDocument(newGroupId, issueId, htmlRootDirPath, null, ppdUrlTemplate, App.get().getDownloadPolicy().isSecureDownload(), htmlTitle);
	}
	
	/**
	 * Switches the open activity to another issue. It returns false, without touching the layout,
	 * when the group or the issue cannot be found; unlike onCreate, both must resolve and there is
	 * no release-date fallback.
	 */
	public boolean jumpToDocument(int newGroupId, int issueId, String htmlRootDirPath, String ppdAkamaiUrlTemplate, String ppdUrlTemplate, boolean secureDownload, String htmlTitle) {
		mHtmlTitle = htmlTitle;
		if (mHtmlTitle == null) {
			mHtmlTitle = "";
		}
		// Each value is written back to the intent so a recreated activity reloads this document,
		// not the first one.
		getIntent().putExtra(EXTRA_HTML_TITLE, mHtmlTitle);
		
		mGroupId = newGroupId;
		getIntent().putExtra(EXTRA_HTML_GROUP_ID, mGroupId);

		mIssueId = issueId;
		getIntent().putExtra(EXTRA_HTML_ISSUE_ID, mIssueId);
		
		if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
			mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
			if (mGroup != null) {
				mDoc = mGroup.getDocumentById(mIssueId);
			}
			if (mDoc == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
				mDoc = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(mIssueId);
			}
		}
		if (mDoc == null || mGroup == null) {
			return false;
		}
		
		mIssueReleaseDate = mDoc.getReleaseDateFull();
		mIssueReleaseDateMillis = mIssueReleaseDate.getTime();
		getIntent().putExtra(EXTRA_HTML_RELEASE_DATE, mIssueReleaseDateMillis);

		mHtmlRootDirPath = htmlRootDirPath;
		getIntent().putExtra(EXTRA_HTML_INDEX_FILE_PATH, mHtmlRootDirPath);
		mHtmlRootDirFile = new File(mHtmlRootDirPath);
		
		mPPDZipUrlTemplate = ppdUrlTemplate;
		mPPDAkamaiZipUrlTemplate = ppdAkamaiUrlTemplate;
		mSecureDownload = secureDownload;
		getIntent().putExtra("ppdUrlTemplate", mPPDZipUrlTemplate);
		getIntent().putExtra("ppdSecureDownload", mSecureDownload);
		// Removing the extra keeps onCreate from reading the previous document's template.
		if (mPPDAkamaiZipUrlTemplate != null) {
			getIntent().putExtra("ppdAkamaiUrlTemplate", mPPDAkamaiZipUrlTemplate);
		} else {
			getIntent().removeExtra("ppdAkamaiUrlTemplate");
		}
		// When started, the receiver for the old root dir is replaced by one for the new dir.
		// Unregister failures are ignored, and the field is nulled only on success. When stopped,
		// onStart does the registration.
		if (mStarted) {
			if (mPPDBroadcastReceiver != null) {
				try {
					unregisterReceiver(mPPDBroadcastReceiver);
					mPPDBroadcastReceiver = null;
				} catch (RuntimeException re) {
				}
			}
			if (isPPDMode()) {
				mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReceiver(this, mHtmlRootDirFile, this);
				PdfPPDService.requestVerifyAndDownloadPagePdfs(this, mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, true);
			}
		}

		// Re-inflates the layout and gets a new pager; a null pager finishes the activity.
		mPager = setupLayoutOnCreate();

		if (mPager == null) {
			finish();
			return false;
		}
		mPager.setSaveEnabled(false);
		mPager.addOnPageChangeListener(this);

		// Stacked adapters belong to the old document, so their caches are destroyed before the
		// stack is cleared, and the old interface is released before a new one is built and
		// loaded.
		for (int i = 0; i < mPagerHistory.size(); i++) {
			try {
				mPagerHistory.get(i).adapter.destroyCache();
			} catch (Throwable t) {}
		}
		mPagerHistory.clear();
		if (mHtmlInterface != null) {
			mHtmlInterface.release();
		}
		mHtmlInterface = initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
		new LoadHtmlTask().execute((Void)null);
		
		return true;
	}

	/**
	 * Download templates are set only when the app uses page-by-page HTML, the issue is flagged
	 * page-by-page and its group enables page-by-page HTML download. Otherwise both stay null and
	 * the reader is not in download mode.
	 */
	public boolean jumpToDocument(Issue doc) {
		int newIssueId = doc.getId();
		int newGroupId = doc.getGroupId();
		String htmlRootDirPath = App.get().getStoragePolicy().getIssueDirForDoc(doc).getDirFile().getAbsolutePath();

		String ppdUrlTemplate = null;
		String ppdAkamaiUrlTemplate = null;
		boolean secureDownload = false;
		
		if (App.get().getAppConsts().USES_PAGE_BY_PAGE_HTML() && doc.getFlagPageByPage()) {
			if (doc.getGroup().getProperties().getFlagPageByPageHtmlDownload()) {
				ppdUrlTemplate = doc.getPdfZipPPDUrlTemplate();
				ppdAkamaiUrlTemplate = doc.getPdfAkamaiZipPPDUrlTemplate();				
			}
		}
		secureDownload = App.get().getDownloadPolicy().isSecureDownload();
		
		return jumpToDocument(newGroupId, newIssueId, htmlRootDirPath, ppdAkamaiUrlTemplate, ppdUrlTemplate, secureDownload, doc.getName());
	}

	/**
	 * UI layout callback
	 */
	public void layoutCloseReader(View v) {
		finish();
	}

	public void layoutOverlayBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Order matters: an overlay consumes back first, then the adapter stack, and finish
		// happens only when both decline.
		if (overlayHandleBackPressed()) {
			// handled by the overlay
		} else if (popPagerAdapter()) {
			// returned to the previous adapter
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Missing extras default to an empty title and -1 for the ids and release millis.
		mHtmlTitle = getIntent().getStringExtra(EXTRA_HTML_TITLE);
		if (mHtmlTitle == null) {
			mHtmlTitle = "";
		}
		mGroupId = getIntent().getIntExtra(EXTRA_HTML_GROUP_ID, -1);
		mIssueReleaseDateMillis = getIntent().getLongExtra(EXTRA_HTML_RELEASE_DATE, -1);
		mIssueId = getIntent().getIntExtra(EXTRA_HTML_ISSUE_ID, -1);

		mHtmlRootDirPath = getIntent().getStringExtra(EXTRA_HTML_INDEX_FILE_PATH);
		mHtmlRootDirFile = new File(mHtmlRootDirPath);

		mPPDZipUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
		mPPDAkamaiZipUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
		mSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);

		mIssueReleaseDate = new Date(mIssueReleaseDateMillis);

		// The cloud bookmark is built only when the cloud layer is initialized; otherwise it stays
		// null.
		if (CloudManager.isInitialized()) {
			String cloudBmJSON = getIntent().getStringExtra(EXTRA_CLOUD_BOOKMARK_JSON);
			mCloudBookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(cloudBmJSON);
		}

		if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
			mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
			if (mGroup != null) {
				mDoc = mGroup.getDocumentById(mIssueId);
				// An unknown id, such as -1 from a missing extra, can still resolve through the
				// release date.
				if (mDoc == null) {
					// fall back to looking the issue up by its release date
					mDoc = mGroup.getDocumentByDate(mIssueReleaseDate);
				}
			}
		}
		// Last fallback is the user issues model, and the group is then taken from the found
		// issue.
		if (mDoc == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
			mDoc = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(mIssueId);
			if (mDoc != null) {
				mGroup = mDoc.getGroup();
			}
		}
		
		if (mDoc == null) {
			finish();
			return;
		}

		mPager = setupLayoutOnCreate();
		
		if (mPager == null) {
			finish();
			return;
		}
		mPager.setSaveEnabled(false);
		mPager.addOnPageChangeListener(this);
		
		// The interface is created and loaded only if none exists yet.
		if (mHtmlInterface == null) {
			mHtmlInterface = initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
			new LoadHtmlTask().execute((Void)null);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only stacked adapters are cleared here; the adapter currently attached is not.
		super.onDestroy();
		
		if (mPagerHistory != null) {
			for (int i = 0; i < mPagerHistory.size(); i++) {
				try {
					mPagerHistory.get(i).adapter.destroyCache();
				} catch (Throwable t) {}
			}
		}
	}
	
	@Override
	public void onPageScrolled(int i, float v, int v1) {
	}

	@Override
	public void onPageSelected(int i) {
		final HtmlPagerAdapter pagerAdapter = getCurrentHtmlPagerAdapter();
		if (pagerAdapter != null && isPPDMode()) {
			int pageIdx = pagerAdapter.getCurrPageIdx();
			int[] range = new int[]{pageIdx, pageIdx + 1};
			PdfPPDService.requestDownloadCurrentPages(this, mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, range);
		}
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (P4PPopupRatingManager.get() != null) {
			P4PPopupRatingManager.get().onApplicationPause(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (P4PPopupRatingManager.get() != null) {
			P4PPopupRatingManager.get().onApplicationResume(this);
		}
	}

	/**
	 * Registration is keyed to the root dir; the final true is passed to the verify-and-download
	 * request.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mStarted = true;
		if (isPPDMode()) {
			mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReceiver(this, mHtmlRootDirFile, this);
			PdfPPDService.requestVerifyAndDownloadPagePdfs(this, mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mStarted = false;
		// Exceptions from unregistering are swallowed, and the field stays set if one occurs.
		if (mPPDBroadcastReceiver != null) {
			try {
				unregisterReceiver(mPPDBroadcastReceiver);
				mPPDBroadcastReceiver = null;
			} catch (RuntimeException re) {
			}
		}
	}

	/**
	 * Subclass hook; returning true consumes the back press.
	 */
	public boolean overlayHandleBackPressed() {
		return false;
	}

	public boolean popPagerAdapter() {
		return popPagerAdapter(-1);
	}
	
	/**
	 * A newPageIdx inside [0, pageCount) of the restored adapter wins; otherwise, for example -1,
	 * the saved page index is used. The current adapter is detached before the restore, and its
	 * cache is destroyed only after the previous adapter is attached.
	 */
	public boolean popPagerAdapter(int newPageIdx) {
		if (mPagerHistory == null || mPagerHistory.isEmpty()) {
			return false;
		}
		final HtmlPagerAdapter oldPagerAdapter = (mPager.getAdapter() instanceof HtmlPagerAdapter) ? (HtmlPagerAdapter) mPager.getAdapter() : null;
		oldPagerAdapter.dettach(mPager);
		final PagerStateHistory prevPagerState = mPagerHistory.pop();
		prevPagerState.adapter.attach(mPager, 
				newPageIdx >= 0 && newPageIdx < prevPagerState.adapter.getPageCount() ? 
						newPageIdx : prevPagerState.pageIndex);
		oldPagerAdapter.destroyCache();
		return true;
	}
	
	@Override
	public void ppdPagePdfReady(int pageIdx, int pagesFound, boolean[] pagesOk) {
		try {
			final PdfPPDService.PPDListener currPagerAdapter = getCurrentHtmlPagerAdapter();
			if (currPagerAdapter != null) {
				currPagerAdapter.ppdPagePdfReady(pageIdx, pagesFound, pagesOk);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void pushPagerAdapter(HtmlPagerAdapter newAdapter, int newPageIdx) {
		// The snapshot is taken before detaching, so it records the page shown at push time.
		final PagerStateHistory prevPagerState = new PagerStateHistory(mPager);
		// State is pushed only when the pager already has an adapter, so pushing onto an empty
		// pager leaves nothing to pop.
		if (mPager != null && mPager.getAdapter() != null) {
			if (mPager.getAdapter() instanceof HtmlPagerAdapter) {
				((HtmlPagerAdapter) mPager.getAdapter()).dettach(mPager);
			}
			mPagerHistory.push(prevPagerState);
		}
		newAdapter.attach(mPager, newPageIdx);
	}

	/**
	 * Replaces the adapter without recording history; the old adapter is detached but its cache is
	 * not destroyed.
	 */
	public void setPagerAdapter(HtmlPagerAdapter newAdapter, int newPageIdx) {
		if (mPager.getAdapter() != null && mPager.getAdapter() instanceof HtmlPagerAdapter) {
			((HtmlPagerAdapter) mPager.getAdapter()).dettach(mPager);
		}
		newAdapter.attach(mPager, newPageIdx);
	}

	/**
	 * Subclasses may override this to use another layout; a null result makes the callers finish.
	 */
	protected ViewPager setupLayoutOnCreate() {
		setContentView(R.layout.html_reader_activity);
		return (ViewPager) findViewById(R.id.htmlViewPager);
	}

	public void showKeyboard(View v) {
		mInputMethodManager.showSoftInput(v, 0);
	}

	/**
	 * Builds a dialog that closes itself. A zero resource id leaves out the title or message.
	 * Timing starts when the dialog is shown: a background thread sleeps durationMs and then
	 * dismisses on the UI thread, even if the user has already cancelled it by touch.
	 */
	public AlertDialog showToastDialog(int title, int text, final int durationMs) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (title != 0) {
			builder.setTitle(title);
		}
		if (text != 0) {
			builder.setMessage(text);
		}

		final AlertDialog dialog = builder.create();

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(durationMs);
						} catch (Throwable t) {
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
							}
						});
					}
				}.start();
			}
		});

		dialog.show();

		return dialog;
	}

	public AlertDialog showMsgOkDialog(String title, String text, String okBtn, DialogInterface.OnClickListener listener) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (title != null) {
			builder.setTitle(title);
		}
		if (text != null) {
			builder.setMessage(text);
		}
		// A null label falls back to the platform OK string.
		if (okBtn == null) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(okBtn, listener);
		}

		final AlertDialog dialog = builder.create();

		dialog.show();
		return dialog;
	}

	public AlertDialog showMsgOkDialog(int title, int text, int okBtn, DialogInterface.OnClickListener listener) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (title != 0) {
			builder.setTitle(title);
		}
		if (text != 0) {
			builder.setMessage(text);
		}
		// Zero is treated as absent for each resource id, and a zero button id uses the platform
		// OK string.
		if (okBtn == 0) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(okBtn, listener);
		}

		final AlertDialog dialog = builder.create();

		dialog.show();
		return dialog;
	}

	public void hideKeyboard(View view) {
		mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	/**
	 * Reports the opening with format "html". If the call throws, the flag stays false, so a later
	 * load retries.
	 */
	protected void trackOpeningIssue() {
		if (mOpeningIssueTracked) {
			return;
		}
		try {
			App.get().p4pTracking().trackIssueOpened(getIssueId(), getGroupId(), 0, "html");
			mOpeningIssueTracked = true;
		} catch (Throwable t) {}
	}
	
	public int getGroupId() {
		return mGroupId;
	}
	
	public int getIssueId() {
		return mIssueId;
	}

	public String getHtmlTitle() {
		return mHtmlTitle;
	}
	
	public Date getIssueReleaseDate() {
		return mIssueReleaseDate;
	}
	
	
	/**
	 * Returns null when the pager has no adapter, which callers check.
	 */
	public HtmlPagerAdapter getCurrentHtmlPagerAdapter() {
		return (HtmlPagerAdapter) mPager.getAdapter();
	}

}
