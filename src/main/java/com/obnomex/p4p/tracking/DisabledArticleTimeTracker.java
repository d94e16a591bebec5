/*
 * No-op tracker for when tracking is off: starting and stopping reading do nothing, and every
 * lookup reports no article, with null for strings and -1 for the doc id.
 */
package com.obnomex.p4p.tracking;

/**
 * An ArticleTimeTracker that tracks nothing.
 *
 */
public class DisabledArticleTimeTracker extends ArticleTimeTracker {

	@Override
	public void startReading(int artidx) {
	}

	@Override
	public void stopReading() {
	}

	@Override
	public String getArticleId(int idx) {
		return null;
	}

	@Override
	public int getArticleDocId(int idx) {
		return -1;
	}

	@Override
	public String getArticleRessort(int idx) {
		return null;
	}

	@Override
	public String getArticleTitle(int idx) {
		return null;
	}
}
