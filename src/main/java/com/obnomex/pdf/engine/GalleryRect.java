/*
 * Keeps a process-wide registry of galleries keyed by media item, plus which one is the active
 * fullscreen gallery. Constructing an instance registers it and replaces any earlier entry for the
 * same item. destroyCache removes one instance, and clearBitmaps empties everything. All static
 * state is read and written under the sRects lock.
 */
package com.obnomex.pdf.engine;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.HashMap;
import java.util.Map;

/**
 * An embedded gallery on a page, registered by the page when it first draws the gallery's media
 * item. A fullscreen gallery becomes the reader's active fullscreen gallery.
 */
public class GalleryRect {

	/** the gallery rects of the open document, by media item */
	private static final Map<PdfMedia.PdfMediaItem, GalleryRect> sRects = new HashMap<>();
	/**
	 * The last fullscreen gallery constructed; each later fullscreen gallery replaces it.
	 */
	private static GalleryRect sCurrActiveFullscreenGallery;

	protected final boolean mFullscreen;
	protected final PdfMedia.PdfMediaItem mMediaItem;

	public GalleryRect(boolean fullscreen, PdfMedia.PdfMediaItem mediaItem) {
		mFullscreen = fullscreen;
		mMediaItem = mediaItem;
		synchronized (sRects) {
			sRects.put(mediaItem, this);
			if (fullscreen) {
				sCurrActiveFullscreenGallery = this;
			}
		}
	}

	public static GalleryRect getCurrActiveFullscreenGallery() {
		synchronized (sRects) {
			return sCurrActiveFullscreenGallery;
		}
	}

	/**
	 * Forgets all gallery rects of the document.
	 */
	public static void clearBitmaps() {
		synchronized (sRects) {
			sRects.clear();
			sCurrActiveFullscreenGallery = null;
		}
	}

	public PdfMedia.PdfMediaItem getMediaItem() {
		return mMediaItem;
	}

	/**
	 * Drops this gallery from the document's rects; it is no longer the active fullscreen gallery.
	 */
	public void destroyCache() {
		synchronized (sRects) {
			// Removes the entry only if it still maps to this instance, so destroying a gallery
			// that a newer one replaced leaves the newer one registered.
			if (sRects.get(mMediaItem) == this) {
				sRects.remove(mMediaItem);
			}
			if (sCurrActiveFullscreenGallery == this) {
				sCurrActiveFullscreenGallery = null;
			}
		}
	}
}
