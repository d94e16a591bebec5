/*
 * Search entry point that PdfLib extends: searchText hands back a task that reports to the
 * listener, and cancel stops the running search.
 */
package com.obnomex.pdf.components.search;

/**
 * Something that can search the text of a document.
 */
public interface PdfTextSearchProvider {

	boolean isSearchAvailable();

	/**
	 * Starts a search for text; the results arrive at listener.
	 */
	PdfTextSearchTask searchText(String text, PdfTextSearchListener listener);

	/**
	 * Cancels the running search.
	 */
	void cancel();
}
