/*
 * Abstract base for tracking gestures on the PDF reader's media markers. Subclasses supply the
 * article lookups and trackGesture, while trackRichMedia does nothing unless overridden. The
 * reader is held through a weak reference, so subclasses must expect mActivity.get() to return
 * null once the activity has been collected.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;

/**
 * Tracks gestures on PdfMedia markers of the PDF reader.
 *
 */
public abstract class PdfMediaGestureTracker {

	/**
	 * Weak, so the tracker does not keep a finished reader alive.
	 */
	protected WeakReference<PdfReaderActivity> mActivity;

	public PdfMediaGestureTracker(PdfReaderActivity activity) {
		mActivity = new WeakReference<>(activity);
	}

	/**
	 * The doc id lookup accepts any PdfMediaItem, while the text lookups need a PdfArticleJson.
	 */
	public abstract int getArticleDocId(PdfMedia.PdfMediaItem article);

	public abstract String getArticleId(PdfMedia.PdfArticleJson article);

	public abstract String getArticleRessort(PdfMedia.PdfArticleJson article);

	public abstract String getArticleTitle(PdfMedia.PdfArticleJson article);

	public abstract int isLocal(PdfMedia.PdfArticleJson article);

	public abstract int issueType(PdfMedia.PdfMediaItem article);

	/**
	 * Tracks a gesture on a media item.
	 *
	 * @return true if the gesture was tracked
	 */
	public abstract boolean trackGesture(PdfMedia.PdfMediaItem item, String gesture);

	/**
	 * Called when a rich media item was opened from the page.
	 *
	 * @param item the opened item
	 * @param inApp true if the item was shown inside the app (article, HTML5 box, page link), false if it was
	 *              handed to another app or player (video, viewable, Brightcove URL)
	 */
	public void trackRichMedia(PdfMedia.PdfMediaItem item, boolean inApp) {
		// The library sends no rich media event by itself; apps override this to track one.
	}
}
