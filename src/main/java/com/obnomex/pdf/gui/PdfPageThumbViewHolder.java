/*
 * A view holder that shows one page thumbnail, its page number, a bookmark mark, and a highlight
 * when the page is among the activity's current pages. setPage binds a page, sets those marks and
 * asks the activity's tile manager for a thumbnail tile, registering itself as listener. A tile
 * returned at once is shown directly. Later tiles or bitmaps arrive through onTileAvailable or
 * bitmapLoaded, which post the image to the main thread. Clicking the item, or a clickable image,
 * posts an EV_THUMB_SELECTED event carrying the bound page.
 */
package com.obnomex.pdf.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.p4p.policies.images.BitmapLoadingListener;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.components.PdfBookmarkController;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager.Tile;

public class PdfPageThumbViewHolder extends RecyclerView.ViewHolder implements OnClickListener, BitmapLoadingListener, PdfTileListener {
	
	public static final String EV_THUMB_SELECTED = "evThumbSelected";
	
	/**
	 * Holds a single tag: setTag and getTag ignore the key, so the latest value replaces any
	 * earlier one whatever its key.
	 */
	protected Object mTag;
	protected PdfRawPage mPage;
	protected TextView mPageNoText;
	protected ImageView mSinglePageThumbImage;
	protected ImageView mDoublePageThumbImage;
	protected View mBookmark;
	protected View mBg;
	protected View mCurrentIndicator;
	
	public PdfPageThumbViewHolder(View parent) {
		super(parent);
		mPageNoText = parent.findViewById(R.id.pdfOThumbPageNoTextView);
		mSinglePageThumbImage = parent.findViewById(R.id.pdfOThumbSinglePageImage);
		mDoublePageThumbImage = parent.findViewById(R.id.pdfOThumbDoublePageImage);
		mBookmark = parent.findViewById(R.id.pdfOThumbBookmark);
		// This id may be a FrameLayout whose background is tinted for the current page, or an
		// ImageView shown as an indicator. Any other view type leaves both fields null, and
		// setPage then skips the highlight.
		View currMarkL = parent.findViewById(R.id.pdfOThumbCurrMarkLayout);
		if(currMarkL instanceof FrameLayout) {
			mBg = currMarkL;
		}else if(currMarkL instanceof ImageView) {
			mCurrentIndicator = currMarkL;
		}
		// Listeners are attached only to views marked clickable in the layout, so the layout
		// decides which areas react to taps.
		if(mSinglePageThumbImage != null && mSinglePageThumbImage.isClickable()) {
			mSinglePageThumbImage.setOnClickListener(this);
		}
		if(mDoublePageThumbImage != null && mDoublePageThumbImage.isClickable()) {
			mDoublePageThumbImage.setOnClickListener(this);
		}
		if(parent.isClickable()) {
			parent.setOnClickListener(this);
		}
	}

	@Override
	public void setTag(String key, Object value) {
		mTag = value;
	}

	@Override
	public Object getTag(String key) {
		return mTag;
	}

	@Override
	public void onClick(View v) {
		// mPage is null when the holder is bound to an empty position, so no event is sent.
		if(mPage != null) {
			EV.post(EV_THUMB_SELECTED, mPage);
		}
	}

	@Override
	public boolean bitmapLoaded(String key, final Bitmap bitmap) {
		// The image is set through a main-looper Handler, so views are touched only on the main
		// thread, whatever thread delivers the bitmap.
		if(mPage.isSinglePage()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mSinglePageThumbImage.setImageBitmap(bitmap);
					mSinglePageThumbImage.postInvalidate();
				}
			});
		}else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mDoublePageThumbImage.setImageBitmap(bitmap);
					mDoublePageThumbImage.postInvalidate();
				}
			});
		}
		return true;
	}

	@Override
	public boolean bitmapLoadFailed(String key) {
		return false;
	}

	@Override
	public void onTileAvailable(final Tile tile, boolean isFromFile) {
		// Holders are recycled, so a tile requested for an earlier page can arrive after
		// rebinding. The index check drops tiles that no longer match the bound page.
		if(mPage.getIdx() == tile.getRawPageIdx() && tile.getBitmap() != null) {
			if(mPage.isSinglePage()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mSinglePageThumbImage.setImageBitmap(tile.getBitmap());
						mSinglePageThumbImage.postInvalidate();
					}
				});
			}else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mDoublePageThumbImage.setImageBitmap(tile.getBitmap());
						mDoublePageThumbImage.postInvalidate();
					}
				});
			}
		}
	}
	
	public void setPage(PdfRawPage page, PdfReaderActivity activity) {
		mPage = page;
		if(mPage == null) {
			mBookmark.setVisibility(View.INVISIBLE);
			if(mBg != null)mBg.setBackgroundColor(Color.TRANSPARENT);
			if(mCurrentIndicator != null)mCurrentIndicator.setVisibility(View.INVISIBLE);
			mPageNoText.setText(null);
			mDoublePageThumbImage.setVisibility(View.GONE);
			mSinglePageThumbImage.setVisibility(View.GONE);
			return;
		}else {
			PdfBookmarkController controller = activity.getBookmarkController();
			if(controller != null && controller.hasBookmark(mPage)) {
				mBookmark.setVisibility(View.VISIBLE);
			}else {
				mBookmark.setVisibility(View.INVISIBLE);
			}
			// The current indices are checked only when they hold one or two entries, and a page
			// matching any entry is highlighted. For example, [4, 5] marks both pages 4 and 5,
			// while an array of any other length highlights nothing.
			if((activity.getCurrRawPageIdx() != null && activity.getCurrRawPageIdx().length == 1 && activity.getCurrRawPageIdx()[0] == mPage.getIdx()) ||
					(activity.getCurrRawPageIdx() != null && activity.getCurrRawPageIdx().length == 2 && (activity.getCurrRawPageIdx()[0] == mPage.getIdx() || activity.getCurrRawPageIdx()[1] == mPage.getIdx()))) {
				if(mBg != null)mBg.setBackgroundColor(activity.getResources().getColor(R.color.pdf_page_thumb_curr_mark));
				if(mCurrentIndicator != null)mCurrentIndicator.setVisibility(View.VISIBLE);
			}else {
				if(mBg != null)mBg.setBackgroundColor(Color.TRANSPARENT);
				if(mCurrentIndicator != null)mCurrentIndicator.setVisibility(View.INVISIBLE);
			}
			mPageNoText.setText(activity.formatThumbPageIdxText(mPage.getLogicalPageNumber()));
			try {
				if(mPage.isSinglePage()) {
					mDoublePageThumbImage.setVisibility(View.GONE);
					mSinglePageThumbImage.setVisibility(View.VISIBLE);
					// A null tile, or one without a bitmap, clears the image so a recycled holder
					// does not keep the previous page's picture. The real image then comes through
					// onTileAvailable.
					Tile tile = activity.getTileManager().requestThumbTile(mPage.getIdx(), this);
					if(tile == null || tile.getBitmap() == null) {
						mSinglePageThumbImage.setImageBitmap(null);
					}else {
						mSinglePageThumbImage.setImageBitmap(tile.getBitmap());
					}
				}else {
					mDoublePageThumbImage.setVisibility(View.VISIBLE);
					Tile tile = activity.getTileManager().requestThumbTile(mPage.getIdx(), this);
					if(tile == null || tile.getBitmap() == null) {
						mDoublePageThumbImage.setImageBitmap(null);
					}else {
						mDoublePageThumbImage.setImageBitmap(tile.getBitmap());
					}
					// INVISIBLE rather than GONE keeps the single image view's layout space for
					// double pages.
					mSinglePageThumbImage.setVisibility(View.INVISIBLE);
				}
			}catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
}
