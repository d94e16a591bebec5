/*
 * Runs one phrase search over a fixed array of raw pages on a low-priority background thread.
 * start posts the thread start to the main looper. run then walks the pages in order, asks
 * scanPage for each page's hits, adds them to mResults and reports through the listener. cancel
 * only sets a volatile flag, which run checks before and after each page scan. A scan already
 * under way therefore finishes, but its hits are dropped and no further callback is made.
 */
package com.obnomex.pdf.components.search;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A running search for one phrase. It scans the pages one after another on its own thread and
 * reports to the listener after each page, and once more when all pages are done. A cancelled
 * task reports nothing more.
 */
public class PdfTextSearchTask implements Runnable {

	protected final String mSearchPhrase;
	protected final PdfRawPage[] mPages;
	protected final PdfTextSearchListener mListener;
	protected final List<PdfTextSearchResult> mResults = new ArrayList<>();
	/**
	 * Volatile because cancel is called on a different thread from the one that runs run.
	 */
	private volatile boolean mCancelled = false;
	/**
	 * Set once under start's lock, so repeated start calls create at most one thread.
	 */
	private Thread mThread;

	public PdfTextSearchTask(String searchPhrase, PdfRawPage[] pages, PdfTextSearchListener listener) {
		mSearchPhrase = searchPhrase;
		mPages = pages;
		mListener = listener;
	}

	public String getSearchPhrase() {
		return mSearchPhrase;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	public void cancel() {
		mCancelled = true;
	}

	/**
	 * Starts scanning once the main thread is free again, so the caller of searchText has taken
	 * the returned task as its current one before the first callback arrives.
	 */
	public synchronized void start() {
		if (mThread == null) {
			mThread = new Thread(this, "PdfTextSearchTask");
			mThread.setPriority(Thread.MIN_PRIORITY);
			final Thread thread = mThread;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// A task cancelled before this posted runnable runs never starts its thread.
					if (!mCancelled) {
						thread.start();
					}
				}
			});
		}
	}

	/**
	 * Finds the phrase on one page; by default through the page's own PdfLib.
	 */
	protected List<PdfTextSearchResult> scanPage(PdfRawPage page) {
		return page.getPdfLib().scanPage(page.getIdx(), mSearchPhrase);
	}

	@Override
	public void run() {
		if (mPages != null) {
			for (PdfRawPage page : mPages) {
				if (mCancelled) {
					return;
				}
				if (page == null) {
					continue;
				}
				List<PdfTextSearchResult> found = null;
				// Any failure on a page counts as no hits on that page, and the scan goes on with
				// the next page.
				try {
					found = scanPage(page);
				} catch (Throwable t) {
				}
				if (mCancelled) {
					return;
				}
				if (found != null && !found.isEmpty()) {
					mResults.addAll(found);
					// Each callback gets its own unmodifiable snapshot, because mResults keeps
					// growing on this thread while listeners may hold the list.
					mListener.pdfTextSearchOnNewResults(this, found, Collections.unmodifiableList(new ArrayList<>(mResults)));
				}
				mListener.pdfTextSearchOnPageScan(this, page, Collections.unmodifiableList(new ArrayList<>(mResults)));
			}
		}
		if (!mCancelled) {
			// Completion gets a plain copy that the listener may change.
			mListener.pdfTextSearchOnSearchCompleted(this, new ArrayList<>(mResults));
		}
	}
}
