/*
 * Abstract base tied to the one HtmlReaderActivity given at construction. Subclasses supply the
 * loading, the main adapter and the search provider, and release is an empty hook for them to
 * override.
 */
package com.obnomex.html;

import com.obnomex.html.search.HtmlSearchProvider;

/**
 * Connects an HTML issue to the reader activity: it loads the issue and supplies the main pager
 * adapter and the search.
 */
public abstract class HtmlInterface {

	/**
	 * Set once in the constructor and returned unchanged; release does not clear it.
	 */
	private HtmlReaderActivity mHtmlReaderActivity;

	public HtmlInterface(HtmlReaderActivity activity) {
		mHtmlReaderActivity = activity;
	}

	public HtmlReaderActivity getHtmlReaderActivity() {
		return mHtmlReaderActivity;
	}

	/**
	 * Loads the issue content (called off the main thread).
	 *
	 * @return true when the issue could be loaded
	 */
	public abstract boolean performLoadingHtmlIssue();

	/**
	 * @return the adapter that shows the issue first
	 */
	public abstract HtmlPagerAdapter getMainAdapter();

	public abstract HtmlSearchProvider getSearchProvider();

	/**
	 * Frees what the interface holds; called when the reader no longer uses it.
	 */
	public void release() {
	}
}
