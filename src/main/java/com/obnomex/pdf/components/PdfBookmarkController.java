/*
 * Adds, checks and removes page bookmarks for the activity's current issue through the
 * CloudBookmarksManager singleton. Whole pages are handled by index in simple loops. A cut-out
 * bitmap goes through SetBookmarkBitmapTask, which builds and stores the bookmark off the UI
 * thread while the activity shows a blocking progress. Every method and the inner task read the
 * shared activity reference, and unload sets it to null, so calls after unload fail. Thumbnail
 * sizes are read from resources in the constructor and widened to a configured minimum width.
 */
package com.obnomex.pdf.components;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;

/**
 * Controller for saving and retrieving PDF pages/cutouts as bookmarks
 *
 */
public class PdfBookmarkController {

	protected int mPdfPageBookmarkWidth, mPdfPageDoubleBookmarkWidth, mPdfPageBookmarkbHeight;
	private PdfReaderActivity mActivity;
	
	public PdfBookmarkController(PdfReaderActivity i_activity) {
		
		mActivity = i_activity;
		
		mPdfPageBookmarkWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth); 
		mPdfPageDoubleBookmarkWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth); 
		mPdfPageBookmarkbHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
		// apply minimum width desired
		int pdfSinglePageThumbMinPixelWidth = mActivity.getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
		// Height is scaled before the width is overwritten because it needs the old width. For
		// example, width 100, height 140 and minimum 150 give height 150*140/100 = 210, width 150
		// and double width 300; integer division truncates.
		if (pdfSinglePageThumbMinPixelWidth>mPdfPageBookmarkWidth ) {
			mPdfPageBookmarkbHeight = (pdfSinglePageThumbMinPixelWidth*mPdfPageBookmarkbHeight) / mPdfPageBookmarkWidth;
			mPdfPageBookmarkWidth = pdfSinglePageThumbMinPixelWidth;
			mPdfPageDoubleBookmarkWidth = (pdfSinglePageThumbMinPixelWidth)<<1;
		}
	}

	public boolean hasBookmark(PdfRawPage i_page) {

		return CloudBookmarksManager.get().hasBookmark(mActivity.getIssueId(), i_page.getIdx());
	}

	/**
	 * True only if every listed page is bookmarked. A null or empty array gives false, and so does
	 * any exception, such as an index outside getAllPdfRawPages.
	 */
	public boolean hasBookmark(int[] i_allPagesIdx) {

		try {
			if (i_allPagesIdx == null || i_allPagesIdx.length < 1)
				return false;

			for (int i=0; i<i_allPagesIdx.length; i++) {
				
				if (!hasBookmark( this.mActivity.getAllPdfRawPages()[i_allPagesIdx[i]] ) ) {
					// at least one page not bookmarked - return
					return false;
				}
			}
			
			// all pages bookmarked
			return true;
		}catch (Throwable e) {

			return false;
		}
	}

	/**
	 * Save a page bookmark.
	 * @param i_page
	 */
	public void setBookmark(PdfRawPage i_page, Bitmap i_desiredBitmap) {
	    // A new task is made for each call, since an AsyncTask instance can be executed only once.
	    SetBookmarkBitmapTask task = new SetBookmarkBitmapTask(i_desiredBitmap, i_page);
        task.execute(new Void[]{null});
	}

    /**
     * Add PDF-Cutout bookmark
     */
    public class SetBookmarkBitmapTask extends AsyncTask<Void, Void, Boolean> {


        Bitmap bitmap;
        int logicalPageIdx;
        PdfRawPage page;

        public SetBookmarkBitmapTask(Bitmap bitmap, PdfRawPage page) {
            this.bitmap = bitmap;
            // Only the first entry of the page's logical indices is kept.
            this.logicalPageIdx = page.getLogicalPageIdx()[0];
            this.page = page;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            CloudBookmark cutBookmark = CloudBookmarksManager.getFactory().createCloudBookmarkCutOut(bitmap, mActivity.getIssueId(), mActivity.getGroupId(), mActivity.getPdfReleaseDate(), page.getIdx());
            // The bookmark is round-tripped through JSON to get a stored instance; its cloud file
            // path is where the cut-out's bitmap data is written. The data is saved before
            // addBookmark registers the bookmark.
            CloudBookmark storedBookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(cutBookmark.toJSONObject().toString());
            cutBookmark.saveDataToPath(storedBookmark.getCloudFile().getFile().getAbsolutePath());

            return CloudBookmarksManager.get().addBookmark(storedBookmark);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the blocking progress covers
            // all of the background work.
            mActivity.showBlockingProgress(R.string.pdf_bookmark_adding);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            mActivity.hideBlockingProgress();
            // The added message is shown only when addBookmark succeeded.
            if (Boolean.TRUE.equals(aBoolean)) {
                mActivity.showMsgOkDialog(0, R.string.pdf_bookmark_added, R.string.OK, null);
            }
        }
    }


	/**
	 * Saves multiple page bookmarks at once.
	 */
	public void setBookmark(int[] i_allPagesIdx) {

		// The array must be non-null; each page is bookmarked with its own manager call.
		for (int i=0; i<i_allPagesIdx.length; i++) {
			
			CloudBookmarksManager.get().setBookmark( mActivity.getIssueId(), mActivity.getGroupId(), mActivity.getPdfReleaseDate(), i_allPagesIdx[i] );
		}
	}

	public void unload() {

		this.mActivity = null;
	}

	/**
	 * Unbookmarks pages.
	 * @param i_allPagesIdx
	 */
	public void unsetBookmark(int[] i_allPagesIdx) {

		for (int i=0; i<i_allPagesIdx.length; i++) {
			
			CloudBookmarksManager.get().unsetBookmark(mActivity.getIssueId(), i_allPagesIdx[i] );
		}
		
		// After removal, the overlay is refreshed on the UI thread if it is showing, so it
		// reflects the removed bookmarks; mActivity is read when the Runnable runs.
		mActivity.runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				
				if (mActivity.isOverlayShown()) {
					mActivity.refreshOverlayState();
				}
			}
		});
	}
}
