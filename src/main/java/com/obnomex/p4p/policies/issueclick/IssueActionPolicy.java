/*
 * Decides what happens when an issue or bookmark is bought, opened, downloaded or updated.
 * Purchases are left to subclasses. The shorter overloads fill in the current activity, -1 or null
 * and pass on to the full forms. Opening routes by file type: PDF and HTML readers get openers
 * from preparePdfOpener and prepareHtmlOpener, which choose the preview or full storage directory,
 * the start page, preview limits and intent extras. Epub is left to an override. Downloads first
 * record the issue as a user issue, then start its directory download.
 */
package com.obnomex.p4p.policies.issueclick;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.GeneralWorkerRunnableAction;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.AvTemplateModel;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4p.policies.migration.legacyp4p.C;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.StoragePolicy;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;

import java.io.File;

/**
 * this class is used to handle logic behind opening, downloading, buying an issue
 * controller gets Issue objects and must decide what to do
 */
public abstract class IssueActionPolicy {

	// result code meaning the reader is opened with open() instead of openForResult()
	public static final int OPENER_RESULT_CODE_DISABLED = -1;

	/**
	 * called when user wants to buy Issue
	 */
	public abstract boolean buyIssue(@NonNull P4PBaseActivity a, @NonNull Issue i, @Nullable AboProduct rp,
									 @NonNull Object purchaseTag, @Nullable Object context);

	public abstract boolean buyBundle(@NonNull P4PBaseActivity a, @NonNull IssueBundle ib, @NonNull Object purchaseTag, @Nullable Object context);

	/**
	 * called when user wants to buy Issue
	 */
	public final boolean buyIssue(@NonNull P4PBaseActivity a, @NonNull Issue i, @NonNull Object purchaseTag)
	{
		// Passes no product and no context, so a subclass that needs a product (such as the
		// direct-buy policy) returns false.
		return buyIssue(a, i, null, purchaseTag, null);
	}

	/**
	 * called when user wants to buy Issue
	 */
	public final boolean buyIssue(@NonNull Issue i, @NonNull Object purchaseTag)
	{
		return buyIssue(App.get().getCurrentActivity(), i, purchaseTag);
	}

	/**
	 * called when user wants to buy IssueBundle
	 */
	public final boolean buyBundle(@NonNull IssueBundle ib, @NonNull Object purchaseTag, @Nullable Object context)
	{
		return buyBundle(App.get().getCurrentActivity(), ib, purchaseTag, context);
	}


	/**
	 * called when user wants to read Issue
	 */
	public final boolean openIssue(@NonNull P4PBaseActivity a, @NonNull Issue i, @NonNull Object purchaseTag)
	{
		// A page index of -1 means "no explicit page", so the opener falls back to the last-read
		// page.
		return openIssue(a, i, -1, false, purchaseTag, null);
	}

	/**
	 * called when user wants to read Issue on latest activity
	 */
	public final boolean openIssue(Issue i, Object purchaseTag)
	{
		if(App.get().getCurrentActivity() != null) {
			return openIssue(App.get().getCurrentActivity(), i, purchaseTag);
		}
		return false;
	}

	/**
	 * called when user wants to read Issue
	 */
	public boolean openIssue(@NonNull P4PBaseActivity a, @NonNull Issue issue, int pageIdx, boolean preview, @NonNull Object purchaseTag, @Nullable Object context)
	{
		// Sending the disabled code makes the reader start with open() rather than
		// openForResult().
		return openIssue(a, issue, pageIdx, preview, purchaseTag, context,  OPENER_RESULT_CODE_DISABLED);
	}

	/**
	 * called when user wants to read Issue
	 */
	public boolean openIssue(@NonNull P4PBaseActivity a, @NonNull Issue issue, int pageIdx, boolean preview, @NonNull Object purchaseTag, @Nullable Object context, int openerResultCode)
	{
		// Opening marks the issue as a user issue with false, while downloadIssue passes true.
		App.get().getUserIssuesPolicy().addUserIssues(false, issue);

		if(issue.getFiletype().equals("pdf")) {
			PdfReader.Opener o = preparePdfOpener(a, issue, pageIdx, preview);
			if(o == null) {
				return false;
			} else {
				// Any code other than -1 starts the reader for a result delivered back to the
				// activity.
				if(openerResultCode != OPENER_RESULT_CODE_DISABLED) {
					return o.openForResult(a, openerResultCode);
				} else {
					return o.open();
				}
			}
		} else if(issue.getFiletype().equals("html")) {
			HtmlReader.Opener o = prepareHtmlOpener(a, issue, pageIdx, preview);
			if(o == null) {
				return false;
			}
			if(openerResultCode != OPENER_RESULT_CODE_DISABLED) {
				return o.openForResult(a, openerResultCode);
			} else {
				return o.open();
			}
		} else if(issue.getFiletype().equals("epub")) {
			return openEpub(a, issue, pageIdx);

		} else {
			// A file type that is not pdf, html or epub is thrown as an error rather than reported
			// as false.
			throw new IllegalArgumentException("Type: " + issue.getFiletype() + " not supported yet");
		}

	}

	/**
	 * open epub
	 * this needs to be handled separately! only by app
	 * that uses P4PEpubLib
	 */
	public boolean openEpub(@NonNull P4PBaseActivity a, @NonNull Issue issue, int pageIdx)
	{
		// Throws unless a subclass overrides it, so any epub issue fails here by default.
		throw new IllegalArgumentException("You should handle epub opening on the app side! Use P4PEpubLib.");
	}

	/**
	 * called when user wants to read a bookmark
	 */
	public boolean openBookmark(@NonNull P4PBaseActivity a, @NonNull Bookmark b, @NonNull Object purchaseTag)
	{
		// -1 equals OPENER_RESULT_CODE_DISABLED, so the reader is started with open().
		return openBookmark(a, b, purchaseTag, -1);
	}

	/**
	 * called when user wants to read a bookmark
	 */
	public boolean openBookmark(@NonNull P4PBaseActivity a, @NonNull Bookmark b, @NonNull Object purchaseTag, int openerResultCode)
	{
		if(b.getIssue() == null) {
			return false;
		}
		if(b.getIssue().getFiletype().equals("pdf")) {
			// A bookmark stores a raw page index, so pageIdxIsRaw is true and the full,
			// non-preview issue is opened.
			PdfReader.Opener o = preparePdfOpener(a, b.getIssue(), b.getRawPageIdx(), true, false);
			if(o == null) {
				return false;
			} else {
				if(openerResultCode != OPENER_RESULT_CODE_DISABLED) {
					return o.openForResult(a, openerResultCode);
				} else {
					return o.open();
				}
			}
		} else {
			// Bookmarks open PDF issues only; any other type throws.
			throw new IllegalArgumentException("Type: " + b.getIssue().getFiletype() + " not supported yet");
		}
	}

	/**
	 * called when user wants to read a bookmark
	 */
	public final boolean openBookmark(@NonNull Bookmark b, @NonNull Object purchaseTag)
	{
		return openBookmark(App.get().getCurrentActivity(), b, purchaseTag);
	}

	public boolean downloadIssue(@NonNull Issue issue, @NonNull Object purchaseTag) {
		App.get().getUserIssuesPolicy().addUserIssues(true, issue);
		return issue.getDir().startDownload();
	}

	public boolean cancelDownloadIssue(@NonNull Issue issue, @NonNull Object purchaseTag) {
		// Any other status leaves the download running and returns false.
		int status = issue.getDir().getStatus();
		// only a running download (status 1 or 2) can be stopped
		if(status == 1 || status == 2) {
			issue.getDir().stopDownload();
			return true;
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////

	public void updatedIssueClick(@NonNull final Issue issue, @NonNull final Object purchaseTag) {

		GeneralWorkerRunnableAction replace = new GeneralWorkerRunnableAction() {
			@Override
			public void runAction() {
				// The old files are deleted first, so the download fetches the updated issue from
				// scratch.
				issue.getDir().purge();
				IssueActionPolicy.this.downloadIssue(issue, purchaseTag);
			}
		};
		UIRunnableAction read = new UIRunnableAction() {
			@Override
			public void runAction() {
				IssueActionPolicy.this.openIssue(issue, purchaseTag);
			}
		};
		// The popup offers three choices: update (purge and redownload), read the stored old
		// version, or cancel with no action.
		App.get().popups().newMsg(null)
				.setTitle(R.string.issueUpdatePopupTitle)
				.setPositiveBtn(R.string.issueUpdatePopupUpdateAction, replace)
				.setNegativeBtn(R.string.issueUpdatePopupReadOldAction, read)
				.setNeutralBtn(R.string.issueUpdatePopupCancelAction, null)
				.show();
	}

	/////////////////////////////////////////////////////////////////////

	public HtmlReader.Opener prepareHtmlOpener(@NonNull P4PBaseActivity a, Issue issue, int pageIdx, boolean preview)
	{
		Group g = issue.getGroup();
		// A preview with a page count of 0 means no preview is allowed, so no opener is built.
		if(preview && g.getProperties().getPagesReview() == 0) {
			return null;
		}
		StoragePolicy dp = App.get().getStoragePolicy();
		File dir;
		if(preview) {
			dir = dp.getIssuePreviewDirForDoc(issue).getDirFile();
		} else {
			dir = dp.getIssueDirForDoc(issue).getDirFile();
		}

		HtmlReader.Opener opener = HtmlReader.opener(a, dir);

		opener.setIssue(issue);

		// start page idx
		if(pageIdx != -1) {
			// An explicit index below -1 is ignored and the reader's default start page is kept.
			if(pageIdx >= 0) {
				opener.setHtmlStartPageIdx(pageIdx);
			}
		} else {
			// The local last-read page is applied first and the cloud value second, so a cloud
			// page of 0 or more wins when both are enabled.
			if(C.USES_LOCAL_LAST_READ_PAGE) {
				int p = HtmlReader.get().getLastReadPageIdx(issue.getId(), 0);
				if(p >= 0) {
					opener.setHtmlStartPageIdx(p);
				}
			}
			if(C.USES_CLOUD_BOOKMARKS) {
				int p = CloudBookmarksManager.get().getLastReadRawPageIdx(issue.getId());
				if(p >= 0) {
					opener.setHtmlStartPageIdx(p);
				}
			}
		}

		// preview mode settings?
		if(preview) {
			int pagesReview = g.getProperties().getPagesReview();
			// 0 was rejected above, so a positive count caps the preview (for example 5 gives five
			// pages) and a negative count shows the whole HTML.
			if(pagesReview > 0) {
				opener.setHtmlPreviewModeMaxPages(pagesReview);
			} else {
				opener.setHtmlPreviewModeFullHtml();
			}
		}

		opener.getIntent().putExtra("HTML_GROUP_ID", issue.getGroupId());
		opener.getIntent().putExtra("HTML_RELEASE_DATE", issue.getReleaseDateFull().getTime());
		opener.getIntent().putExtra("HTML_ISSUE_ID", issue.getId());

		boolean secureDownload = App.get().getDownloadPolicy().isSecureDownload();
		// Page-by-page URL extras go only to full reads where the issue, its group and the app all
		// enable page-by-page HTML.
		if(!preview
				&& issue.getFlagPageByPage()
				&& issue.getGroup().getProperties().getFlagPageByPageHtmlDownload()
				&& App.get().getAppConsts().USES_PAGE_BY_PAGE_HTML()) {

			opener.getIntent().putExtra("ppdUrlTemplate", issue.getPdfZipPPDUrlTemplate());
			if(issue.isOnAkamai()) {
				opener.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getPdfAkamaiZipPPDUrlTemplate());
			}
			opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
		}

		return opener;
	}

	public PdfReader.Opener preparePdfOpener(@NonNull P4PBaseActivity a, @NonNull Issue issue, int pageIdx, boolean preview)
	{
		return preparePdfOpener(a, issue, pageIdx, false, preview);
	}

	public PdfReader.Opener preparePdfOpener(@NonNull P4PBaseActivity a, @NonNull Issue issue, int pageIdx, boolean pageIdxIsRaw, boolean preview)
	{
		// If the group's custom template is not yet present, an async fetch starts; its path is
		// passed to the reader at the end only if a target file exists by then.
		AvTemplateModel.AvTemplateFileResource b = issue.getGroup().getParentGroupOrSelf().getAvTemplate();
		if(b != null) {
			if(!b.resourceAvailable()) {
				b.request().execAsync();
			}
		}

		Group g = issue.getGroup();
		if(preview && g.getProperties().getPagesReview() == 0) {
			return null;
		}
		StoragePolicy dp = App.get().getStoragePolicy();
		IssueDir dir;
		if(preview) {
			dir = dp.getIssuePreviewDirForDoc(issue);

		} else {
			dir = dp.getIssueDirForDoc(issue);

		}

		PdfReader.Opener opener = null;

		boolean secureDownload = App.get().getDownloadPolicy().isSecureDownload();

		// if page by page download is available
		// always directly open the directory - the PDFReader will load the pages by itself.
		if(preview
				|| !issue.getFlagPageByPage()
				|| !issue.getGroup().getProperties().getFlagPageByPageDownload()
				|| !App.get().getAppConsts().USES_PAGE_BY_PAGE_PDF()) {
			// Scans the issue folder, and the first match wins: "<id>.pdf" (for example "42.pdf"
			// for issue 42) opens that file, while "PagesMap.json" opens the folder for
			// page-by-page loading. If neither file exists, the opener stays null and the method
			// returns null.
			File[] files = dir.listFiles();
			String pdfName = Integer.toString(issue.getId()) + ".pdf";
			for(int fileIdx = 0; fileIdx < files.length; fileIdx++) {
				if(files[fileIdx].getName().equals(pdfName)) {
					opener = PdfReader.opener(a, files[fileIdx]);
					break;
				} else if(files[fileIdx].getName().equals("PagesMap.json")) {
					opener = PdfReader.opener(a, dir.getDirFile());
					opener.getIntent().putExtra("ppdUrlTemplate", issue.getPdfZipPPDUrlTemplate());
					if(issue.isOnAkamai()) {
						opener.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getPdfAkamaiZipPPDUrlTemplate());
					}
					opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
					break;
				}
			}
		} else {
			// When page-by-page download applies, the folder is opened directly, with the URL
			// templates the reader uses to fetch pages.
			opener = PdfReader.opener(a, dir.getDirFile());
			opener.getIntent().putExtra("ppdUrlTemplate", issue.getPdfZipPPDUrlTemplate());
			if(issue.isOnAkamai()) {
				opener.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getPdfAkamaiZipPPDUrlTemplate());
			}
			opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
		}
		if(opener == null) {
			return null;
		}

		opener.setIssue(issue);

		// additional flags
		opener.setPdfPortrait50Zoom(issue.getGroup().getProperties().getFlagPdfPortrait50Zoom());
		opener.setPdfLandscape50Zoom(issue.getGroup().getProperties().getFlagPdfLandscape50Zoom());
		opener.setPdfHasMedia(issue.getFlagHasMedia());
		opener.setPdfSendPageByEmail(issue.getGroup().getProperties().getFlagSendPageViaEmail());

		// start page idx
		if(pageIdx != -1) {
			if(pageIdx >= 0) {
				// Bookmarks pass raw indices, while other callers pass logical page indices.
				if(pageIdxIsRaw) {
					opener.setPdfStartRawPageIdx(pageIdx);
				} else {
					opener.setPdfStartLogicalPageIdx(pageIdx);
				}
			}
		} else {
			// With a cloud bookmark manager, its raw last-read page is used. Otherwise the
			// reader's own logical last-read page is used, with 0 as the default.
			if(CloudBookmarksManager.get() != null) {
				int p = CloudBookmarksManager.get().getLastReadRawPageIdx(issue.getId());
				if(p >= 0) {
					opener.setPdfStartRawPageIdx(p);
				}
			} else {
				int p = PdfReader.get().getLastReadPageIdx(issue.getId(), 0);
				if(p >= 0) {
					opener.setPdfStartLogicalPageIdx(p);
				}
			}
		}

		// preview mode settings?
		if(preview) {
			int pagesReview = g.getProperties().getPagesReview();
			// As in the HTML path, 0 never reaches here: a positive count caps the preview and a
			// negative count shows the full PDF.
			if(pagesReview > 0) {
				opener.setPdfPreviewModeMaxPages(pagesReview);
			} else {
				opener.setPdfPreviewModeFullPdf();
			}
		}

		// title, ids and custom template
		opener.setPdfTitle(g.getName());
		opener.getIntent().putExtra("PDF_GROUP_ID", issue.getGroupId());
		opener.getIntent().putExtra("PDF_RELEASE_DATE", issue.getReleaseDateFull().getTime());
		opener.getIntent().putExtra("PDF_ISSUE_ID", issue.getId());
		if(b != null) {
			if(b.getTargetFile() != null) {
				opener.getIntent().putExtra("pdfAVCustomTemplatePath", b.getTargetFile().getAbsolutePath());
			}
		}

		return opener;
	}

}
