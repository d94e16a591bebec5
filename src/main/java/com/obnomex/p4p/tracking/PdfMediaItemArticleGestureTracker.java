/*
 * Posts one analytics event for a gesture made on a PDF article marker, built from the article's
 * content fields. trackGesture is the entry point: it accepts only PdfArticleJson items, then
 * calls the overridden getters for the id, the issue or document id, the ressort and the title,
 * each with its own fallbacks. The result reports whether an event was posted.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextUtils;

/**
 * Provides tweaks to work with PdfMedia markers.
 *
 */
public class PdfMediaItemArticleGestureTracker extends PdfMediaGestureTracker {

	public PdfMediaItemArticleGestureTracker(PdfReaderActivity activity) {
		super(activity);
	}
	
	/**
	 * Issue id of the reader if known, else the document id of the article, else -1.
	 * @param article
	 * @return
	 */
	@Override
	public int getArticleDocId(PdfMedia.PdfMediaItem article) {
		// The reader's issue id wins over the article's own document id whenever the activity is
		// still reachable and reports a positive id; e.g. issue 512 and article document 77 give
		// 512.
		if (mActivity.get() != null && mActivity.get().getIssueId() > 0) {
			return mActivity.get().getIssueId();
		}
		// Only PdfArticleJson items carry a document id; other items, and document ids of zero or
		// below, end in -1.
		if (article instanceof PdfMedia.PdfArticleJson) {
			final int articleDocId = ((PdfMedia.PdfArticleJson)article).getDocumentId();
			if (articleDocId > 0) {
				return articleDocId;
			}
		}
		return -1;
	}
	
	/**
	 * Article ID 
	 * @param article
	 * @return
	 */
	@Override
	public String getArticleId(PdfMedia.PdfArticleJson article) {
		// A non-empty string id is preferred; otherwise the "articleId" content field is returned,
		// which may be null or empty.
		String id = article.getArticleStringId();
		if (id != null && id.length() > 0) {
			return id;
		}
		return article.getContent("articleId");
	}
	
	/**
	 * Article ressort
	 * @param article
	 * @return
	 */
	@Override
	public String getArticleRessort(PdfMedia.PdfArticleJson article) {
		// Fallback order is resortTracking, resort, subheadline, ressort, category, and the first
		// non-empty value wins; e.g. an empty resortTracking and a resort of "Sport" give "Sport".
		// The last field is returned as is, even if null.
		String ressort = article.getContent("resortTracking");
		if (ressort != null && ressort.length() > 0) {
			return ressort;
		}
		ressort = article.getContent("resort");
		if (ressort != null && ressort.length() > 0) {
			return ressort;
		}
		ressort = article.getContent("subheadline");
		if (ressort != null && ressort.length() > 0) {
			return ressort;
		}
		ressort = article.getContent("ressort");
		if (ressort != null && ressort.length() > 0) {
			return ressort;
		}
		return article.getContent("category");
	}
	
	/**
	 * Article title
	 * @param article
	 * @return
	 */
	@Override
	public String getArticleTitle(PdfMedia.PdfArticleJson article) {
		// May be null; trackGesture strips HTML tags from it before sending.
		return article.getContent("title");
	}
	
	/**
	 * @param article
	 * @return
	 */
	@Override
	public int isLocal(PdfMedia.PdfArticleJson article) {
		return 0;
	}
	
	/**
	 * @param article
	 * @return
	 */
	@Override
	public int issueType(PdfMedia.PdfMediaItem article) {
		return 0;
	}
	
	/**
	 * Tracks the gesture.
	 */
	@Override
	public boolean trackGesture(PdfMedia.PdfMediaItem item, String gesture) {
    	// Any item that is not a PdfArticleJson is not tracked and yields false.
    	if (item instanceof PdfMedia.PdfArticleJson) {
    		PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson)item;
	    	String articleId = getArticleId(article);
	    	// Only a null id stops tracking; an empty id is still sent.
	    	if (articleId == null) {
	    		return false;
	    	}
	    	
			int issueId = getArticleDocId(article);
			String ressort = getArticleRessort(article);
			// Null becomes "" so the toUpperCase call in the event arguments cannot fail.
			if (ressort == null) {
				ressort = "";
			}
			String articleTitle = getArticleTitle(article);
	    	
			if (articleTitle != null) {
				articleTitle = TextUtils.removeHtmlTags(articleTitle);
			}
			
			// The event name is built from the gesture, e.g. "tap" becomes "tap_article". The time
			// is whole seconds since the epoch, and 0 fills the reading-duration slot that
			// ArticleTimeTracker fills with milliseconds.
			P4PLifeTracker.get().trackEvent(
	    			gesture + "_article", 
	    			articleId, 
	    			issueId, 
	    			ressort.toUpperCase(), 
	    			articleTitle,
	    			System.currentTimeMillis() / 1000, 
	    			0,
	    			issueType(article),
	    			isLocal(article));
			return true;
    	}
    	return false;
	}

}
