/*
 * Holds the bitmap rendered for one raw PDF page (full page or thumbnail), with its in-bitmap and
 * rendered rectangles, page size and a set of listeners. Listeners are stored as WeakHashMap keys,
 * so the tile does not keep them alive; adding listeners and taking a snapshot both synchronize on
 * the tile.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

public class PdfTile {
	protected int mRawPageIdx;
	protected PdfRawPage mPdfRawPage;
	protected Bitmap mBitmap;
	protected Rect mInBitmapRect, mRenderedRect;
	protected int mPageWidth, mPageHeight;
	protected WeakHashMap<PdfTileListener, Void> mListeners;
	protected boolean mIsThumb;

	public PdfTile(final int rawPageIdx, final PdfTileListener listener,
				   final boolean isThumb) {
		mRawPageIdx = rawPageIdx;
		// The page comes from PdfReaderActivity.get(), so that activity must exist and rawPageIdx
		// must be within its page array.
		mPdfRawPage = PdfReaderActivity.get().getAllPdfRawPages()[mRawPageIdx];
		mListeners = new WeakHashMap<PdfTileListener, Void>();
		if (listener != null) {
			mListeners.put(listener, null);
		}
		mIsThumb = isThumb;
		mInBitmapRect = new Rect();
		mRenderedRect = new Rect();
	}

	public void addListener(final PdfTileListener listener) {
		synchronized (this) {
			// Duplicates and nulls are skipped.
			if (listener != null && !mListeners.keySet().contains(listener)) {
				mListeners.put(listener, null);
			}
		}
	}

	public void addListeners(final Collection<PdfTileListener> listeners) {
		synchronized (this) {
			if (listeners != null) {
				for (final PdfTileListener pdftl : listeners) {
					addListener(pdftl);
				}
			}
		}
	}

	/**
	 * A recycled bitmap is dropped here, so callers get null instead of an unusable bitmap.
	 */
	public Bitmap getBitmap() {
		if (mBitmap != null && mBitmap.isRecycled()) {
			mBitmap = null;
		}
		return mBitmap;
	}

	public final Rect getInBitmapRect() {
		return mInBitmapRect;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while listeners are added or
	 * collected.
	 */
	public final Collection<PdfTileListener> getListeners() {
		List<PdfTileListener> list;
		synchronized (this) {
			list = new ArrayList<PdfTileListener>();
			for (final PdfTileListener l : mListeners.keySet()) {
				if (l != null) {
					list.add(l);
				}
			}
		}
		return list;
	}

	public final int getPageHeight() {
		return mPageHeight;
	}

	public final int getPageWidth() {
		return mPageWidth;
	}

	public final int getRawPageIdx() {
		return mRawPageIdx;
	}

	public final Rect getRenderedRect() {
		return mRenderedRect;
	}

	public final boolean ismIsThumb() {
		return mIsThumb;
	}

	public void setBitmap(final Bitmap bitmap) {
		mBitmap = bitmap;
	}
}
