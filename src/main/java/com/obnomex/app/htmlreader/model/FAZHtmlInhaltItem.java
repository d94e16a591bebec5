/*
 * Contract for the reader's table-of-contents entries, so articles, pages and advert slots can
 * share one list and be told apart by isAdvertPage.
 */
package com.obnomex.app.htmlreader.model;

import com.obnomex.app.model.AdManager;

/**
 * One entry of an HTML issue's table of contents (Inhalt) as shown by the reader: an article,
 * a page or an advert slot between them.
 */
public interface FAZHtmlInhaltItem {

	/**
	 * Position of the item in the reader's list.
	 */
	int getIdx();

	void updateIdx(int newIdx);

	/**
	 * Index of the raw (PDF) page the item belongs to.
	 */
	int getRawPageIdx();

	long getUniqueId();

	boolean isAdvertPage();

	/**
	 * The advert shown in this slot, or null for content items.
	 */
	AdManager.GAdvert getAdvert();
}
