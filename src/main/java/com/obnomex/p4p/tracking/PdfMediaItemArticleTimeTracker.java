/*
 * Article time tracker over a list of PDF media items. Every lookup first resolves the index
 * through getTrackedArticle, which yields null for an out-of-range index or a non-article item,
 * and then reads fields from that article's content. Ids and section names fall back through
 * several content keys, and the doc id prefers the reader's issue id. The class stays abstract,
 * and subclasses supply the remaining tracker methods.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.List;

/**
 * Reading time of the PdfArticleJson items of a PDF article view. The index is the position in the list of media items.
 *
 */
public abstract class PdfMediaItemArticleTimeTracker extends ArticleTimeTracker {

	protected List<PdfMedia.PdfMediaItem> mItems;
	protected int mDocId;

	/**
	 * @param items the media items shown by the article view (the list is kept, not copied)
	 * @param docId the issue id of the reader, or <= 0 if unknown
	 */
	public PdfMediaItemArticleTimeTracker(List<PdfMedia.PdfMediaItem> items, int docId) {
		// The list is shared, so later changes to it shift what an index resolves to.
		mItems = items;
		mDocId = docId;
	}

	/**
	 * @return the article at idx, or null if idx is out of range or the item is no PdfArticleJson
	 */
	public PdfMedia.PdfArticleJson getTrackedArticle(int idx) {
		if (mItems == null || idx < 0 || idx >= mItems.size()) {
			return null;
		}
		PdfMedia.PdfMediaItem item = mItems.get(idx);
		if (item instanceof PdfMedia.PdfArticleJson) {
			return (PdfMedia.PdfArticleJson) item;
		}
		return null;
	}

	@Override
	public String getArticleId(int idx) {
		PdfMedia.PdfArticleJson article = getTrackedArticle(idx);
		if (article == null) {
			return null;
		}
		String id = article.getArticleStringId();
		// An empty id counts as missing, just like null, and falls back to the "articleId" content
		// entry, which may itself be null.
		if (id != null && id.length() > 0) {
			return id;
		}
		return article.getContent("articleId");
	}

	/**
	 * Issue id of the reader if known, else the document id of the article, else -1.
	 */
	@Override
	public int getArticleDocId(int idx) {
		// The reader's id wins for every index, e.g. mDocId 42 returns 42 even for a non-article
		// item.
		if (mDocId > 0) {
			return mDocId;
		}
		PdfMedia.PdfArticleJson article = getTrackedArticle(idx);
		if (article != null && article.getDocumentId() > 0) {
			return article.getDocumentId();
		}
		return -1;
	}

	/**
	 * The first non-empty of "resortTracking", "resort", "subheadline", "ressort", else "category".
	 */
	@Override
	public String getArticleRessort(int idx) {
		PdfMedia.PdfArticleJson article = getTrackedArticle(idx);
		if (article == null) {
			return null;
		}
		// The order is the priority: an empty value moves on to the next key, and "category" is
		// returned as it is, possibly null or empty.
		String[] keys = {"resortTracking", "resort", "subheadline", "ressort"};
		for (String key : keys) {
			String ressort = article.getContent(key);
			if (ressort != null && ressort.length() > 0) {
				return ressort;
			}
		}
		return article.getContent("category");
	}

	@Override
	public String getArticleTitle(int idx) {
		PdfMedia.PdfArticleJson article = getTrackedArticle(idx);
		if (article == null) {
			return null;
		}
		return article.getContent("title");
	}
}
