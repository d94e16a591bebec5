package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.core.App;

/**
 * Used to track the time of an user used to read an article.
 * 
 */
public abstract class ArticleTimeTracker {
	
	/**
	 * -1 in either field means no article is being tracked; startReading only reports a previous
	 * article when both fields are set.
	 */
	protected int mTrackedArticleIdx = -1;
	protected long mTrackedArticleStartReadTime = -1;
	
	/**
	 * Default is issue type 0 and not local (0); subclasses override these to change what
	 * stopReading reports.
	 */
	public int getIssueType() {
		return 0;
	}
	
	public int isLocal(int artidx) {
		return 0;
	}
	
	/**
	 * Starts reading an article
	 * @param artidx
	 */
	public void startReading(int artidx) {
		
    	// important: check if the article index has changed. If it has, 
    	// then finish tracking the previous article
    	if ((mTrackedArticleIdx != -1) && (mTrackedArticleIdx != artidx) && (mTrackedArticleStartReadTime != -1)) {
    		// Reports the previous article before its fields are overwritten below. Re-entering
    		// the same index only restarts the clock, with nothing reported.
    		stopReading();
    	}
    	
    	// Kept in milliseconds. stopReading sends it in whole seconds and sends the elapsed time
    	// as a millisecond string: start 5000 and stop 12500 give 5 and "7500".
    	mTrackedArticleStartReadTime = System.currentTimeMillis();
    	// need to remember for the article index as well
    	mTrackedArticleIdx = artidx;

	}
	
    /**
     * Called when leaving the reading area.
     */
	public void stopReading() {
		if ((mTrackedArticleIdx == -1) || (mTrackedArticleStartReadTime == -1)) {
			return;
		}

		// track the reading time for the ending article
	    	P4PLifeTracker.get().trackEvent(
	    			"open_article", 
	    			getArticleId(mTrackedArticleIdx), 
	    			Integer.valueOf(getArticleDocId(mTrackedArticleIdx)), 
	    			getArticleRessort(mTrackedArticleIdx) != null ? getArticleRessort(mTrackedArticleIdx).toUpperCase() : "", 
	    			getArticleTitle(mTrackedArticleIdx),
	    			Long.valueOf(mTrackedArticleStartReadTime / 1000), 
	    			String.valueOf(System.currentTimeMillis() - mTrackedArticleStartReadTime),
	    			Integer.valueOf(getIssueType()),
	    			Integer.valueOf(isLocal(mTrackedArticleIdx)),
	    			App.get().p4pTracking().getAutoLoginParameter());
		mTrackedArticleIdx = -1;
		mTrackedArticleStartReadTime = -1;

	}
	
	public abstract String getArticleId(int idx);
	public abstract int getArticleDocId(int idx);
	public abstract String getArticleRessort(int idx);
	public abstract String getArticleTitle(int idx);
}
