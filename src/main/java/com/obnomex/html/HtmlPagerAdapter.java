/*
 * Contract between the HTML reader and a page adapter. The reader attaches the adapter to a
 * ViewPager, and because the adapter is also the page change listener and a
 * PdfPPDService.PPDListener, it hears page switches and service events. Most page actions come in
 * pairs: a check by page index of whether the action is enabled, then the action itself.
 */
package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

/**
 * A pager adapter of the HTML reader. It attaches itself to the reader's ViewPager and offers the
 * page actions (bookmark, share, print, speech, font size).
 */
public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener, PdfPPDService.PPDListener {

	/**
	 * Sets this adapter on the pager and shows page pageIdx.
	 */
	void attach(ViewPager pager, int pageIdx);

	/**
	 * Removes this adapter from the pager.
	 */
	void dettach(ViewPager pager);

	void destroyCache();

	int getCurrPageIdx();

	int getPageCount();

	HtmlInterface getHtmlInterface();

	boolean bookmarksEnabled(int pageIdx);

	boolean isBookmarked(int pageIdx);

	void setBookmark(int pageIdx, boolean bookmark);

	boolean sharePageEnabled(int pageIdx);

	boolean sharePage(int pageIdx);

	boolean printPageEnabled(int pageIdx);

	boolean printPage(int pageIdx);

	boolean speechEnabled(int pageIdx);

	String getSpeechTextData(int pageIdx);

	boolean fontSizeAdjustEnabled(int pageIdx);

	int getFontSizeAdjustLvlCount();

	int getFontSizeAdjustCurrLvl();

	boolean incFontSize();

	boolean decFontSize();

	void requestReloadVisiblePages();
}
