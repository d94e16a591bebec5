/*
 * Builds the page map for an issue directory. It prefers the superclass's PDF map and falls back
 * to an HTML map read from the directory's content.xml. Each page element becomes an HtmlPage
 * indexed by its position, and the article paths inside it become files resolved against the same
 * directory. A page marks its slot in the shared mPagesAvailable array once it verifies.
 */
package com.obnomex.app.model;

import com.obnomex.pdf.PdfPPDPagesMapFactory;
import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FAZPPDPagesMapFactory extends PdfPPDPagesMapFactory {

	public FAZPPDPagesMapFactory() {
	}

	@Override
	public PPDPagesMap loadPagesMap(File pdfDir) {
		// A non-null superclass map wins, so the HTML map is only built when the superclass finds
		// nothing.
		PPDPagesMap pdfMap = super.loadPagesMap(pdfDir);
		if (pdfMap != null) {
			return pdfMap;
		}

		// Any failure during construction yields null after the stack trace is printed. This
		// covers a missing content.xml, which throws IllegalArgumentException, and XML parse
		// errors.
		try {
			return new FAZHtmlPPDPagesMap(pdfDir);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	protected class FAZHtmlPPDPagesMap extends PPDPagesMap {

		public FAZHtmlPPDPagesMap(final File pdfDir) throws IOException,
				ParserConfigurationException, SAXException {
			// Must be assigned before any HtmlPage is created, because HtmlPage resolves its file
			// paths against mPdfDir.
			mPdfDir = pdfDir;

			final File tocXmlFile = new File(pdfDir, "content.xml");
			if (!tocXmlFile.exists()) {
				throw new IllegalArgumentException(
						"FAZHtmlPPDPagesMap: tocXmlFile("
								+ tocXmlFile.getAbsolutePath()
								+ ") does not exist");
			}

			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder()
					.parse(new FileInputStream(tocXmlFile));
			Element rootEl = doc.getDocumentElement();
			// getElementsByTagName matches descendants at any depth in document order, so nested
			// page elements are also counted.
			NodeList pages = rootEl.getElementsByTagName("page");

			// The arrays are sized to the page count, and every availability flag starts false
			// until its page verifies.
			mPageCount = pages.getLength();
			mPagesAvailable = new boolean[mPageCount];
			mPages = new PPDPagesMap.PPDPage[mPageCount];

			for (int i = 0; i < pages.getLength(); i++) {
				Element pageEl = (Element) pages.item(i);
				String filePath = pageEl.getAttribute("path");
				HtmlPage page = new HtmlPage(i, filePath);
				mPages[i] = page;
				NodeList articles = pageEl.getElementsByTagName("article");
				for (int j = 0; j < articles.getLength(); j++) {
					Element articleEl = (Element) articles.item(j);
					if (articleEl != null) {
						page.addArticle(articleEl.getAttribute("path"));
					}
				}
			}
		}

		class HtmlPage extends PPDPagesMap.PPDPage {

			File pageFile;
			List articleFiles = new ArrayList();

			protected HtmlPage(int idx, String url) {
				// Uses the zero-based position and the next number, so the third page element (i =
				// 2) gets (2, 3).
				super(idx, idx + 1);
				pageFile = new File(mPdfDir, url);
			}

			void addArticle(String path) {
				// getAttribute returns an empty string when the attribute is absent, so article
				// elements without a path are skipped.
				if (path != null && path.length() > 0) {
					articleFiles.add(new File(mPdfDir, path));
				}
			}

			/**
			 * A page whose absolute path contains "http:" or "https:" is marked ready without any
			 * file check. A local page must exist on disk, and when it does not, the method
			 * returns false and leaves the availability flag untouched.
			 */
			@Override
			public boolean verifyAndPreparePage() {
				// remote pages are always treated as ready
				if (pageFile.getAbsolutePath().contains("http:")
						|| pageFile.getAbsolutePath().contains("https:")) {
					mPdfDataReady = true;
					mPagesAvailable[mRawPageIdx] = mPdfDataReady;
					return true;
				} else if (!pageFile.exists()) {
					return false;
				}
				mPdfDataReady = true;
				mPagesAvailable[mRawPageIdx] = mPdfDataReady;
				return true;
			}

		}

	}

}
