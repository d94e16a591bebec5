package com.obnomex.html.search;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Search implementation for html pages. Extend this and 
 * implement the needed searches
 *
 */
public abstract class HtmlSearchProvider
{
	public final static String EV_HTML_SEARCH_RESULTS = "eventHtmlSearchResults"; //holds List<HtmlSearchResultItem>
	public final static String EV_HTML_SEARCH_STARTED = "eventHtmlSearchStarted" ;
	public final static String EV_HTML_SEARCH_STOPPED = "eventHtmlSearchStopped" ;

	protected List<HtmlSearchResultItem> mCurrResults ;
	protected String mCurrPhrase ;
	private volatile int mSearchGeneration ;
	private volatile int mRunningGeneration ;
	protected Executor mSearchTaskExecutor = Executors.newSingleThreadExecutor() ;

	/**
	 * Interface for an actual result item
	 */
	public static interface HtmlSearchResultItem {

		String getPageTitle() ;

		String getFoundTextPart() ;

		String getSearchPhrase() ;

		long getUniqueId() ;
	}

	public HtmlSearchProvider()
	{
		super() ;
	}

	/**
	 * Actual search method (will be called asynchronously with the lower-cased phrase).
	 * Post each new result and call {@link #isSearchCancelled(String)} every once in a while
	 * so to stop search from continuing (if new phrase for search was entered)
	 */
	protected  abstract void runSearch( String phrase ) ;


	/**
	 * True when the phrase is null, no longer matches the current phrase ignoring case, or a newer
	 * search was started or stopped since the running one began. This
	 * lets the lower-cased phrase given to runSearch match the original-case mCurrPhrase.
	 * stopSearch sets mCurrPhrase to null, so a running search sees itself cancelled.
	 */
	protected boolean isSearchCancelled( String phrase )
	{
		if ( phrase == null )
		{
			return true;
		}
		return !phrase.equalsIgnoreCase( mCurrPhrase ) || mRunningGeneration != mSearchGeneration ;
	}

	public void startSearch( final String phrase )
	{
		synchronized ( this )
		{
			// Stop first so the previous phrase gets its STOPPED event and its task sees
			// cancellation before mCurrPhrase is replaced.
			stopSearch();
			// The phrase must not be null; toLowerCase on null throws here, while the lock is
			// still held.
			final String lowerPhrase = phrase.toLowerCase();
			final int generation = mSearchGeneration;
			mCurrResults = new ArrayList<>();
			mCurrPhrase = phrase;
			// The executor has a single thread, so a new search's task starts only after the
			// previous runSearch returns.
			mSearchTaskExecutor.execute( new Runnable()
			{
				@Override
				public void run()
				{
					mRunningGeneration = generation;
					EV.post( EV_HTML_SEARCH_STARTED, phrase );
					// Any exception from runSearch is swallowed, so the STOPPED event is always
					// posted afterwards.
					try
					{
						runSearch( lowerPhrase );
					}
					catch ( Throwable t )
					{
					}

					EV.post( EV_HTML_SEARCH_STOPPED, phrase );
				}
			} );
		}
	}

	protected void postResult( HtmlSearchResultItem item )
	{
		synchronized (this)
		{
			mCurrResults.add(item) ;
			// Each results event carries the whole accumulated list instance, not just the new
			// item.
			EV.post( EV_HTML_SEARCH_RESULTS, mCurrResults );
		}
	}

	/**
	 * Jump to the html search result
	 */
	public abstract boolean jumpToResult( HtmlSearchResultItem res ) ;

	public void stopSearch()
	{
		synchronized ( this ) {
			String oldPhrase = mCurrPhrase;
			if ( oldPhrase != null )
			{
				EV.post(EV_HTML_SEARCH_STOPPED, oldPhrase);
			}
			mCurrPhrase = null;
			mSearchGeneration++;
		}
	}

}
