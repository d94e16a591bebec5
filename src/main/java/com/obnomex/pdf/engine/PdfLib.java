/*
 * Contract for a loaded document that the engine renders and searches: load it, fetch its pages,
 * render page regions into bitmaps, scan page text, then close it.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.components.search.PdfTextSearchProvider;
import com.obnomex.pdf.components.search.PdfTextSearchResult;

import java.io.File;
import java.util.List;

/**
 * A PDF document source: a single file (PDFCore) or one file per page (PPDCore).
 */
public interface PdfLib extends PdfTextSearchProvider {

	boolean load();

	void closeFile(boolean isRestart);

	PdfRawPage[] getAllPages();

	PdfRawPage getPage(int atIndex);

	int getPageCount();

	void selectPageHint(int page);

	/**
	 * Renders the part (left, top, width, height) of page pageIdx, scaled to pageWidth x pageHeight, into bitmap.
	 */
	boolean render(int pageIdx, Bitmap bitmap, int pageWidth, int pageHeight, int left, int top, int width, int height);

	File getPdfDir();

	/**
	 * Hits of text on one page; PdfTextSearchTask calls this from its background thread.
	 */
	List<PdfTextSearchResult> scanPage(int pageIdx, String text);

	String getPdfFilePath();
}
