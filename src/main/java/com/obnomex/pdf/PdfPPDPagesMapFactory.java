/*
 * Default factory that reads an issue dir's pages map through the PPDPagesMap constructor; apps
 * override loadPagesMap to read other formats.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;

/**
 * Loads the pages map of a page-by-page issue dir. Apps subclass it to read other map formats
 * when the default PagesMap.json is not there.
 */
public class PdfPPDPagesMapFactory {

	public PdfPPDPagesMapFactory() {
	}

	/**
	 * Returns null when the dir holds no readable PagesMap.json.
	 */
	public PPDPagesMap loadPagesMap(File pdfDir) {
		try {
			return new PPDPagesMap(pdfDir);
		} catch (Throwable t) {
			return null;
		}
	}
}
