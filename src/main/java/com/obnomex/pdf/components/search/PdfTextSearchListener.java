/*
 * Callbacks that PdfTextSearchTask makes from its own scanning thread, not the main thread: new
 * hits on a page, each scanned page, and one completion call.
 */
package com.obnomex.pdf.components.search;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.List;

public interface PdfTextSearchListener {

	void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> newResults, List<PdfTextSearchResult> allResults);

	void pdfTextSearchOnPageScan(PdfTextSearchTask task, PdfRawPage page, List<PdfTextSearchResult> allResults);

	void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> allResults);
}
