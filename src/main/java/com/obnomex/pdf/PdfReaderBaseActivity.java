/*
 * Holds the settings of a PDF reader screen, read from Intent extras in onCreate: file path,
 * title, start page, preview limit, zoom, search and email flags, bookmark prefix, group and issue
 * ids, release date and visible pages. Intents passed to startActivity(Intent) and
 * startActivityForResult(Intent, int) get the same settings written back, so the activity they
 * launch reads an identical configuration. Getters expose the fields, and isPdfPreviewMode and
 * isPPDMode derive modes from them. onCreate also builds the shared progress dialog and input
 * method manager, which the progress and keyboard helpers depend on. onResume and onPause keep a
 * foreground flag.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4plib.R;
import com.obnomex.permissions.PermissionHandler;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PBaseActivity {
	/**
	 * A preview limit of 0 still counts as preview mode, because isPdfPreviewMode tests for values
	 * of 0 or more.
	 */
	public static final int PREVIEW_MODE_ALL_PAGES = 0;
	/**
	 * Default preview limit; -1 makes isPdfPreviewMode return false.
	 */
	public static final int NOT_IN_PREVIEW_MODE = -1;
	public static final int CUSTOM_VIEW_PAGE_ID = -1000;

	public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";
	public static final String EXTRA_PDF_TITLE = "PDF_TITLE";
	public static final String EXTRA_PDF_START_LOGICAL_PAGE_IDX = "PDF_START_LOGICAL_PAGE_IDX";
	public static final String EXTRA_PDF_GROUP_ID
			= "PDF_GROUP_ID";
	public static final String EXTRA_PDF_ISSUE_ID
			= "PDF_ISSUE_ID";
	public static final String EXTRA_PDF_RELEASE_DATE
			= "PDF_RELEASE_DATE";
	public static final String EXTRA_PDF_SEND_PAGE_BY_EMAIL
			= "PDF_SEND_PAGE_BY_EMAIL";

	public static final String EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY
			= "PORTRAIT_FIT_WIDTH_ONLY";

	/**
	 * This is the key read into and written from mPdfStartPageIdx.
	 */
	public static final String EXTRA_PDF_START_RAW_PAGE_IDX = "PDF_START_RAW_PAGE_IDX";
	public static final String EXTRA_CURR_VISIBLE_PHYSICAL_PAGES = "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX";
	public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX = "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX";
	public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO = "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO";
	/**
	 * Preview mode flag: to know if reader is being used as preview (not for
	 * bought editions
	 */
	public static final String EXTRA_PDF_PREVIEW_MAX_PAGES = "PDF_PREVIEW_MAX_PAGES";
	public static final String EXTRA_PDF_HAS_MEDIA = "PDF_HAS_MEDIA";
	public static final String EXTRA_PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
	public static final String EXTRA_PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";
	public static final String EXTRA_BOOKMARKS_PREFFIX = "PDF_BOOKMARKS_PREFFIX";

	// Server text search
	public static final String EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED = "SERVER_TEXT_SEARCH_ENABLED";

	// Local text search
	public static final String EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED
			= "LOCAL_TEXT_SEARCH_ENABLED";

	private String mPdfFilePath;
	private File mPdfFile;
	private File mPdfDir;
	private String mPdfTitle;
	/**
	 * Both templates are null unless the intent supplies them; isPPDMode is true when either one
	 * is set.
	 */
	private String mPPDZipUrlTemplate = null;
	private String mPPDAkamaiZipUrlTemplate = null;
	private boolean mSecureDownload = false;
	private String mCustomAvTemplatePath;

	/**
	 * Field initial values act as defaults, because readPropertiesFromIntent passes each field's
	 * current value as the fallback for a missing extra.
	 */
	private int mPdfStartPageIdx = 0;
	private int mPdfMaxPreviewPages = NOT_IN_PREVIEW_MODE;

	private boolean mPdfLandscape50zoom = false;
	private boolean mPdfPortrait50zoom = true;

	private boolean mHasMedia = false;
	private boolean mSendPageByEmail = true;

	private boolean mServerTextSearchEnabled = true;
	private boolean mLocalTextSearchEnabled = true;
	private boolean mPortraitFitWidthOnly = false;

	private AlertDialog mPreviewModeDialog = null;
	private ProgressDialog mBlockingProgress;
	private InputMethodManager mInputMethodManager;
	private File mAvHtmlTemplateDir;
	/**
	 * Visible page arrays, null when the intent carries no matching extra.
	 */
	int[] mCurrRawPagesIdx, mCurrLogicalPagesIdx, mCurrLogicalPagesNo;
	private int mGroupId = -1;
	private int mPdfIssueId
			= -1;
	/**
	 * Stays null unless the intent carries a release date.
	 */
	private Date mPdfReleaseDate = null;
	private String mPdfBookmarksPreffix;
	/**
	 * Set true in onResume and false in onPause, so it is false before the first resume.
	 */
	private boolean mActivityResumed = false;

	/**
	 * Auxiliary getter to know if it is in the foreground
	 *
	 * @return true if is in the foreground, false on the other cases
	 */
	public boolean isResumedAux() {
		return mActivityResumed;
	}

	/**
	 * Resolves the directory once and caches it. A custom path is used only if it exists on disk;
	 * otherwise it falls back to PdfReader's directory. Because of the cache, a later intent read
	 * with a new custom path does not change the result.
	 */
	public File getArticleViewHtmlTemplateDir() {
		if (mAvHtmlTemplateDir == null) {
			if (mCustomAvTemplatePath == null) {
				mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
			} else {
				mAvHtmlTemplateDir = new File(mCustomAvTemplatePath);
				if (!mAvHtmlTemplateDir.exists()) {
					mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
				}
			}
		}
		return mAvHtmlTemplateDir;
	}

	public int[] getCurrLogicalPageIdx() {
		return mCurrLogicalPagesIdx;
	}

	public int[] getCurrLogicalPageNo() {
		return mCurrLogicalPagesNo;
	}

	public int[] getCurrRawPageIdx() {
		return mCurrRawPagesIdx;
	}

	/**
	 * Returns the group id
	 *
	 * @return the group id, -1 if undefined
	 */
	public int getGroupId() {
		return mGroupId;
	}

	public int getIssueId() {
		return mPdfIssueId;
	}

	/**
	 * Returns the pdf url zip template (AKAMAI)
	 *
	 * @return templeate or null
	 */
	public String getPPDAkamaiZipUrlTemplate() {
		return mPPDAkamaiZipUrlTemplate;
	}

	/**
	 * Returns the pdf url zip template
	 *
	 * @return templeate or null
	 */
	public String getPPDZipUrlTemplate() {
		return mPPDZipUrlTemplate;
	}

	public String getPdfBookmarksPreffix() {
		return mPdfBookmarksPreffix;
	}

	public File getPdfDir() {
		return mPdfDir;
	}

	public File getPdfFile() {
		return mPdfFile;
	}

	public String getPdfFilePath() {
		return mPdfFilePath;
	}

	public boolean getPdfHasMedia() {
		return mHasMedia;
	}

	public boolean getPdfLandscape50Zoom() {
		return mPdfLandscape50zoom;
	}

	public int getPdfMaxPreviewPages() {
		return mPdfMaxPreviewPages;
	}

	public boolean getPdfPortrait50Zoom() {
		return mPdfPortrait50zoom;
	}

	public boolean getPdfPortraitFitWidthOnly() {
		return mPortraitFitWidthOnly;
	}

	public Date getPdfReleaseDate() {
		return mPdfReleaseDate;
	}

	public boolean getPdfSendPageByEmail() {
		return mSendPageByEmail;
	}

	public int getPdfStartPageIdx() {
		return mPdfStartPageIdx;
	}

	public String getPdfTitle() {
		return mPdfTitle;
	}

	/**
	 * Built on first call and reused afterwards. Its buttons call the overridable hooks
	 * onPreviewDialogNoThanksOptionSelected and onPreviewDialogBuyOptionSelected, and touching
	 * outside does not cancel it.
	 */
	public AlertDialog getPreviewModeDialog() {
		if (mPreviewModeDialog == null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pdfPreviewModePopupTitle);
			builder.setMessage(R.string.pdfPreviewModePopupMsg);
			builder.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							onPreviewDialogNoThanksOptionSelected();
						}
					});
			builder.setPositiveButton(R.string.pdfPreviewModeBuyOpt,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							onPreviewDialogBuyOptionSelected();
						}
					});
			mPreviewModeDialog = builder.create();
			mPreviewModeDialog.setCanceledOnTouchOutside(false);
		}
		return mPreviewModeDialog;
	}

	/**
	 * Does nothing when the dialog was never created or is not showing.
	 */
	public void hideBlockingProgress() {
		if (mBlockingProgress != null && mBlockingProgress.isShowing()) {
			mBlockingProgress.dismiss();
		}
	}

	/**
	 * Needs onCreate to have run, because mInputMethodManager is assigned there.
	 */
	public void hideKeyboard(final View view) {
		mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	public boolean isLocalTextSearchEnabled() {
		return mLocalTextSearchEnabled;
	}

	public boolean isPPDMode() {
		return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
	}

	/**
	 * The bookmarks feature counts as enabled exactly when the CloudBookmarksManager singleton
	 * exists.
	 */
	public boolean isPdfBookmarksFeatureEnabled() {
		return CloudBookmarksManager.get() != null;
	}

	/**
	 * Examples: a limit of -1 gives false, while 0 or 5 give true.
	 */
	public boolean isPdfPreviewMode() {
		return mPdfMaxPreviewPages >= 0;
	}

	public boolean isSecureDownload() {
		return mSecureDownload;
	}

	public boolean isServerTextSearchEnabled() {
		return mServerTextSearchEnabled;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are read before the dialog and manager are built, so subclass code running
		// after super.onCreate sees populated fields.
		readPropertiesFromIntent();

		mBlockingProgress = new ProgressDialog(this, R.style.AppTheme_Dialog);
		mBlockingProgress.setIndeterminate(true);
		mBlockingProgress.setCanceledOnTouchOutside(false);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityResumed = false;
	}

	/**
	 * By default buying just closes the reader; subclasses override this to start a purchase.
	 */
	protected void onPreviewDialogBuyOptionSelected() {
		finish();
	}

	/**
	 * Empty by default, so choosing "no thanks" only closes the dialog.
	 */
	protected void onPreviewDialogNoThanksOptionSelected() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// PermissionHandler gets the first chance at the result; the default handling runs only
		// when it returns false.
		if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActivityResumed = true;
	}

	protected void readPropertiesFromIntent() {
		readPropertiesFromIntent(getIntent());
	}

	/**
	 * Each extra falls back to the field's current value, so a missing extra keeps the initializer
	 * value or the value from an earlier read.
	 */
	protected void readPropertiesFromIntent(final Intent intent) {
		mPdfFilePath = intent.getStringExtra(EXTRA_PDF_FILE_PATH);
		// The file path extra must be present: new File(null) throws NullPointerException.
		mPdfFile = new File(mPdfFilePath);

		// The path may name the PDF directory itself or a file inside it; in both cases mPdfDir
		// ends up as that directory.
		if (mPdfFile.isDirectory()) {
			mPdfDir = mPdfFile;
		} else {
			mPdfDir = mPdfFile.getParentFile();
		}
		// These literal keys must match the ones used in writePropertiesToIntent.
		mPPDZipUrlTemplate
				= intent.getStringExtra("ppdUrlTemplate");
		mPPDAkamaiZipUrlTemplate
				= intent.getStringExtra("ppdAkamaiUrlTemplate");

		mSecureDownload = intent
				.getBooleanExtra("ppdSecureDownload", false);

		mPdfTitle = intent.getStringExtra(EXTRA_PDF_TITLE);
		// The title is never null after this point; a missing extra becomes an empty string.
		if (mPdfTitle == null) {
			mPdfTitle = "";
		}

		mPdfBookmarksPreffix = intent.getStringExtra(EXTRA_BOOKMARKS_PREFFIX);
		mPdfStartPageIdx
				= intent.getIntExtra(EXTRA_PDF_START_RAW_PAGE_IDX, mPdfStartPageIdx);
		mPdfMaxPreviewPages = intent
				.getIntExtra(EXTRA_PDF_PREVIEW_MAX_PAGES,
						mPdfMaxPreviewPages);
		mPdfLandscape50zoom
				= intent.getBooleanExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM,
				mPdfLandscape50zoom);
		mPdfPortrait50zoom
				= intent.getBooleanExtra(EXTRA_PDF_PORTRAIT_50_ZOOM,
				mPdfPortrait50zoom);

		mHasMedia = intent.getBooleanExtra(EXTRA_PDF_HAS_MEDIA, mHasMedia);
		mSendPageByEmail = intent.getBooleanExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, mSendPageByEmail);
		mServerTextSearchEnabled = intent.getBooleanExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED,
				mServerTextSearchEnabled);
		mLocalTextSearchEnabled = intent
				.getBooleanExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED,
						mLocalTextSearchEnabled);
		// hasExtra is needed because the fallback is a resource value, not the field. An explicit
		// extra always overrides the resource.
		if (intent.hasExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY)) {
			mPortraitFitWidthOnly
					= intent.getBooleanExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY,
					false);
		} else {
			mPortraitFitWidthOnly
					= getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
		}

		mGroupId = intent.getIntExtra(EXTRA_PDF_GROUP_ID, mGroupId);

		mPdfIssueId = intent.getIntExtra(EXTRA_PDF_ISSUE_ID, mPdfIssueId);

		// Long.MIN_VALUE marks a missing date, so the field keeps its previous value (initially
		// null).
		long longDate = intent.getLongExtra(EXTRA_PDF_RELEASE_DATE, Long.MIN_VALUE);
		if (longDate != Long.MIN_VALUE) {
			mPdfReleaseDate = new Date(longDate);
		}

		mCustomAvTemplatePath
				= intent.getStringExtra("pdfAVCustomTemplatePath");

		mCurrRawPagesIdx = intent.getIntArrayExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES);
		mCurrLogicalPagesIdx
				= intent.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX);
		mCurrLogicalPagesNo = intent.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO);
	}

	/**
	 * Shows only while the activity is not finishing, the dialog exists and it is not already
	 * showing. A msgId of 0 clears the message. The cancel listener is cleared so a listener set
	 * by an earlier call does not fire.
	 */
	public void showBlockingProgress(final int msgId) {
		if (!isFinishing() && mBlockingProgress != null && !mBlockingProgress.isShowing()) {
			mBlockingProgress.setMessage(msgId == 0 ? null : getText(msgId));
			mBlockingProgress.setOnCancelListener(null);
			mBlockingProgress.show();
		}
	}

	/**
	 * Same conditions as the single-argument version, but installs the given cancel listener,
	 * which may be null.
	 */
	public void showBlockingProgress(final int msgId,
									 final DialogInterface.OnCancelListener onCancelListener) {
		if (!isFinishing() && mBlockingProgress != null && !mBlockingProgress.isShowing()) {
			mBlockingProgress.setOnCancelListener(onCancelListener);
			mBlockingProgress.setMessage(msgId == 0 ? null : getText(msgId));
			mBlockingProgress.show();
		}
	}

	/**
	 * Needs onCreate to have run, because mInputMethodManager is assigned there.
	 */
	public void showKeyboard(final View view) {
		mInputMethodManager.showSoftInput(view, 0);
	}

	/**
	 * A title or message id of 0 is left out, and a button id of 0 falls back to the platform OK
	 * label. The dialog is returned already showing.
	 */
	public AlertDialog showMsgOkDialog(final int titleId, final int msgId, final int buttonId,
									   final DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (titleId != 0) {
			builder.setTitle(titleId);
		}
		if (msgId != 0) {
			builder.setMessage(msgId);
		}
		if (buttonId == 0) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(buttonId, listener);
		}
		final AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Null title or message is left out, and a null button text falls back to the platform OK
	 * label.
	 */
	public AlertDialog showMsgOkDialog(final String titleText, final String msgText,
									   final String buttonText, final DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (titleText != null) {
			builder.setTitle(titleText);
		}
		if (msgText != null) {
			builder.setMessage(msgText);
		}
		if (buttonText == null) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(buttonText, listener);
		}
		final AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Shows a toast styled dialog with text passed as arguments. It will
	 * dismiss after <code>durationMs</code> milliseconds
	 *
	 * @param titleId title resource, 0 for none
	 * @param msgId message resource, 0 for none
	 * @param durationMs milliseconds to show
	 */
	public AlertDialog showToastDialog(final int titleId, final int msgId,
									   final int durationMs) {
		// Timing starts in onShow, not at creation. The user can also dismiss the dialog earlier
		// by tapping it or outside it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (titleId != 0) {
			builder.setTitle(titleId);
		}
		if (msgId != 0) {
			builder.setMessage(msgId);
		}
		final AlertDialog b = builder.create();
		b.setCancelable(true);
		b.setCanceledOnTouchOutside(true);
		b.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				// Each show starts its own thread, which sleeps for durationMs and then posts the
				// dismiss.
				new Thread() {
					@Override
					public void run() {
						// If the sleep is interrupted, the exception is ignored and the dialog is
						// dismissed early.
						try {
							Thread.sleep(durationMs);
						} catch (final Throwable t) {
							;
						}
						// Dialogs must be dismissed on the UI thread, so the dismiss is posted
						// there rather than called from the sleeping thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								b.dismiss();
							}
						});
					}
				}.start();
			}
		});
		b.show();
		return b;
	}

	/**
	 * The caller's intent is changed in place: any extra it already had under one of these keys is
	 * overwritten with this activity's value.
	 */
	@Override
	public void startActivity(final Intent intent) {
		writePropertiesToIntent(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(final Intent intent, final int i) {
		writePropertiesToIntent(intent);
		super.startActivityForResult(intent, i);
	}

	/**
	 * Mirrors readPropertiesFromIntent so the launched activity reads the same configuration. The
	 * Akamai template and the release date are written only when non-null, so the reader sees them
	 * as absent rather than null.
	 */
	protected void writePropertiesToIntent(final Intent intent) {
		intent.putExtra(EXTRA_PDF_FILE_PATH, mPdfFilePath);
		intent.putExtra(EXTRA_PDF_TITLE, mPdfTitle);
		intent.putExtra("ppdUrlTemplate", mPPDZipUrlTemplate);
		intent.putExtra("ppdSecureDownload", mSecureDownload);
		if (mPPDAkamaiZipUrlTemplate != null) {
			intent.putExtra("ppdAkamaiUrlTemplate",
					mPPDAkamaiZipUrlTemplate);
		}
		intent.putExtra(EXTRA_BOOKMARKS_PREFFIX, mPdfBookmarksPreffix);

		intent.putExtra(EXTRA_PDF_START_RAW_PAGE_IDX, mPdfStartPageIdx);
		intent.putExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, mPdfMaxPreviewPages);
		intent.putExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, mPdfLandscape50zoom);
		intent.putExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, mPdfPortrait50zoom);
		intent.putExtra(EXTRA_PDF_HAS_MEDIA, mHasMedia);
		intent.putExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, mSendPageByEmail);
		intent.putExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, mServerTextSearchEnabled);
		intent.putExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, mLocalTextSearchEnabled);
		// Always written, so a receiving activity takes the hasExtra branch and never consults the
		// resource default.
		intent.putExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, mPortraitFitWidthOnly);

		intent.putExtra(EXTRA_PDF_GROUP_ID, mGroupId);
		intent.putExtra(EXTRA_PDF_ISSUE_ID, mPdfIssueId);
		if (mPdfReleaseDate != null) {
			intent.putExtra(EXTRA_PDF_RELEASE_DATE, mPdfReleaseDate.getTime());
		}

		intent.putExtra("pdfAVCustomTemplatePath",
				mCustomAvTemplatePath);
		intent.putExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES, mCurrRawPagesIdx);
		intent.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX,
				mCurrLogicalPagesIdx);
		intent.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO, mCurrLogicalPagesNo);
	}
}
