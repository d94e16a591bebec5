/*
 * Lays out the raw pages of the assigned PdfViewPage at a common height. Touches are then mapped
 * through one zoom factor and one pan offset, which drawing, hit testing and cut export all share.
 * setViewPage and size changes recompute the layout. Zoom and pan change only in setZoomInternal,
 * resetZoom, drag and fling, and are clamped to the zoomed view size. Pages draw in low quality
 * while a drag or pinch runs and are locked to full quality when it ends. Media, overlay and
 * long-press handling go through the PdfReaderActivity singleton and do nothing when it is absent.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the raw page(s) of one PdfViewPage, fitted into the view and centred. Pinch and double tap
 * zoom, a drag pans the zoomed page, a tap opens the media under the finger or toggles the
 * reader's overlay. In cut mode the finger marks a rectangle or a free shape instead, whose content
 * obtainCutRectBitmap returns.
 */
public class PdfView extends View implements PdfTileListener {

	/**
	 * Upper bound of setZoomInternal's clamp; the pan range grows with the zoom.
	 */
	public static final float MAX_ZOOM = 4f;
	public static final float DOUBLE_TAP_ZOOM = 2.5f;

	protected static final int CUT_MODE_NONE = 0;
	protected static final int CUT_MODE_RECT = 1;
	protected static final int CUT_MODE_FREE = 2;

	/** the galleries registered by the pages while drawing */
	public List<GalleryRect> galleryRects = new ArrayList<>();

	protected PdfViewPage mViewPage;
	/**
	 * Starts empty rather than null, so loops over it need no null check.
	 */
	protected PdfRawPage[] mRawPages = new PdfRawPage[0];
	/** top left corner of each raw page at zoom 1, in view coordinates */
	protected float[] mPageLeft = new float[0];
	/**
	 * Vertical offset shared by all raw pages, which centres them at zoom 1.
	 */
	protected float mPagesTop;
	protected float mPagesWidth, mPagesHeight;

	/**
	 * Kept within 1 to MAX_ZOOM. The whole content is scaled from its top left corner and then
	 * shifted back by the pan.
	 */
	protected float mZoom = 1f;
	/** pan offset of the zoomed content */
	protected float mPanX, mPanY;

	/**
	 * Set by a drag on zoomed content and cleared on finger up. While this or mScaleInProgress is
	 * set, onDraw draws in low quality.
	 */
	protected boolean mViewScrollInProgress = false;
	protected boolean mScaleInProgress = false;
	protected final OverScroller mScroller;
	protected final GestureDetector mGestureDetector;
	protected final ScaleGestureDetector mScaleDetector;

	/**
	 * Any mode other than none sends every touch to onCutTouchEvent.
	 */
	protected int mCutMode = CUT_MODE_NONE;
	protected final RectF mCutRect = new RectF();
	protected final Path mCutPath = new Path();
	protected float mCutStartX, mCutStartY;
	protected final Paint mCutPaint = new Paint();
	protected final Paint mCutShadePaint = new Paint();

	public PdfView(Context context) {
		this(context, null);
	}

	public PdfView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PdfView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mScroller = new OverScroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mCutPaint.setStyle(Paint.Style.STROKE);
		mCutPaint.setColor(Color.RED);
		mCutPaint.setStrokeWidth(3f);
		mCutPaint.setAntiAlias(true);
		mCutPaint.setPathEffect(new DashPathEffect(new float[]{12f, 8f}, 0f));
		mCutShadePaint.setStyle(Paint.Style.FILL);
		mCutShadePaint.setColor(Color.argb(60, 0, 0, 0));
	}

	public void setViewPage(PdfViewPage viewPage) {
		mViewPage = viewPage;
		mRawPages = viewPage != null ? viewPage.getRawPages() : new PdfRawPage[0];
		// Resized with mRawPages so that index i refers to the same page in both arrays.
		mPageLeft = new float[mRawPages.length];
		// Galleries registered while drawing the old page no longer apply.
		galleryRects.clear();
		layoutPages();
		invalidate();
	}

	public PdfViewPage getViewPage() {
		return mViewPage;
	}

	/**
	 * The raw page under the middle of the cut area, or else the first raw page.
	 */
	public PdfRawPage getRawPage() {
		if (mRawPages.length == 0) {
			return null;
		}
		// With a single page, or no cut area marked, the first page is the answer.
		if (mRawPages.length > 1 && !mCutRect.isEmpty()) {
			float x = toContentX(mCutRect.centerX());
			// Walks from the right, and the first page whose left edge is at or left of x contains
			// it. For example, lefts 50 and 350 with x 400 give the second page. A point left of
			// every page falls through to the first page.
			for (int i = mRawPages.length - 1; i >= 0; i--) {
				if (x >= mPageLeft[i]) {
					return mRawPages[i];
				}
			}
		}
		return mRawPages[0];
	}

	public PdfTileManager getTilaManager() {
		PdfReaderActivity a = PdfReaderActivity.get();
		return a != null ? a.getTileManager() : null;
	}

	public boolean isViewScrollInProgress() {
		return mViewScrollInProgress || mScaleInProgress;
	}

	public boolean isAutoScrollInProgress() {
		return !mScroller.isFinished();
	}

	public List<PdfMedia.PdfMediaItem> getMediaForPage(int rawPageIdx) {
		PdfReaderActivity a = PdfReaderActivity.get();
		return a != null ? a.getPdfMediaForPage(rawPageIdx) : null;
	}

	public void addActiveGalleryRect(GalleryRect galleryRect) {
		galleryRects.add(galleryRect);
	}

	public void drawRichMediaRectDecoration(Canvas canvas, PdfMedia.PdfMediaItem item, RectF pageRect, float zoomScale) {
		PdfReaderActivity a = PdfReaderActivity.get();
		if (a != null) {
			a.drawRichMediaRectDecoration(canvas, item, pageRect, zoomScale);
		}
	}

	@Override
	public void onTileAvailable(PdfTileManager.Tile tile, boolean fromCache) {
		// postInvalidate may be called from any thread, unlike invalidate.
		postInvalidate();
	}

	// ---------------------------------------------------------------- layout

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutPages();
	}

	/**
	 * Fits the raw pages, side by side at a common height, into the view and centres them.
	 */
	protected void layoutPages() {
		int w = getWidth(), h = getHeight();
		// Without a size or pages there is nothing to fit; onSizeChanged runs this again once the
		// view has a size.
		if (w <= 0 || h <= 0 || mRawPages.length == 0) {
			return;
		}
		// the width of all pages at height h
		float widthAtH = 0;
		for (PdfRawPage p : mRawPages) {
			// A page without a raw size is taken as 2:3 width to height.
			widthAtH += p.getRawWidth() > 0 && p.getRawHeight() > 0 ? (h * (float) p.getRawWidth()) / p.getRawHeight() : h * 2f / 3f;
		}
		// If the pages are too wide at full height, the height shrinks in proportion. For example,
		// a 1000x800 view with two 600x800 pages gives widthAtH 1200, so height is
		// floor(800*1000/1200) = 666.
		int height = widthAtH <= w ? h : (int) Math.floor(h * (w / widthAtH));
		float x = 0;
		for (int i = 0; i < mRawPages.length; i++) {
			mRawPages[i].fitToHeight(height);
			// Passes the current zoom again, so a relayout while zoomed keeps the pages at mZoom.
			mRawPages[i].setZoom(mZoom, true);
			mPageLeft[i] = x;
			x += mRawPages[i].getFitWidthF();
		}
		mPagesWidth = x;
		mPagesHeight = height;
		// Centres horizontally; with view width 1000 and pages 900 wide, every left edge moves
		// right by 50.
		float offs = (w - mPagesWidth) / 2f;
		for (int i = 0; i < mPageLeft.length; i++) {
			mPageLeft[i] += offs;
		}
		mPagesTop = (h - mPagesHeight) / 2f;
		// A smaller view can leave the old pan out of range.
		clampScroll();
	}

	protected void setZoomInternal(float zoom, float focusX, float focusY) {
		// Pinches beyond the limits stop at 1 or MAX_ZOOM.
		zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
		// keep the content point under the focus where it is
		float cx = (focusX + mPanX) / mZoom;
		float cy = (focusY + mPanY) / mZoom;
		mZoom = zoom;
		// For example, at zoom 1 with pan 0 and focus x 200, cx is 200. At zoom 2 the pan becomes
		// 200, so content x 200 stays under view x 200.
		mPanX = cx * mZoom - focusX;
		mPanY = cy * mZoom - focusY;
		for (PdfRawPage p : mRawPages) {
			// During a pinch pages get the zoom with the flag false; onScaleEnd passes true once
			// the gesture ends.
			p.setZoom(mZoom, !mScaleInProgress);
		}
		// Clamping after the focus math can move the focus point slightly near the edges.
		clampScroll();
		invalidate();
	}

	public float getZoom() {
		return mZoom;
	}

	public void resetZoom() {
		mScroller.forceFinished(true);
		mZoom = 1f;
		mPanX = 0;
		mPanY = 0;
		for (PdfRawPage p : mRawPages) {
			p.resetZoom();
		}
		invalidate();
	}

	protected float maxScrollX() {
		// Content is the view size times the zoom, so the range is view size times (zoom - 1). It
		// is 0 at zoom 1, and 1000 for a 1000-wide view at zoom 2.
		return Math.max(0, getWidth() * mZoom - getWidth());
	}

	protected float maxScrollY() {
		return Math.max(0, getHeight() * mZoom - getHeight());
	}

	protected void clampScroll() {
		mPanX = Math.max(0, Math.min(maxScrollX(), mPanX));
		mPanY = Math.max(0, Math.min(maxScrollY(), mPanY));
	}

	/** view x to x at zoom 1 */
	protected float toContentX(float x) {
		return (x + mPanX) / mZoom;
	}

	protected float toContentY(float y) {
		return (y + mPanY) / mZoom;
	}

	// ---------------------------------------------------------------- drawing

	@Override
	public void computeScroll() {
		// Advances a fling started in onFling. postInvalidateOnAnimation keeps the frames coming
		// until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			mPanX = mScroller.getCurrX();
			mPanY = mScroller.getCurrY();
			clampScroll();
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Full quality only when no drag or pinch is running.
		drawPages(canvas, !isViewScrollInProgress(), false);
		drawCutMode(canvas);
	}

	protected void drawPages(Canvas canvas, boolean highQ, boolean dontRerender) {
		for (int i = 0; i < mRawPages.length; i++) {
			PdfRawPage p = mRawPages[i];
			canvas.save();
			// Page origin in view coordinates: the position at zoom 1, scaled, minus the pan.
			canvas.translate(mPageLeft[i] * mZoom - mPanX, mPagesTop * mZoom - mPanY);
			// Keeps each page's drawing inside its own zoomed rect, so side-by-side pages cannot
			// paint over each other.
			canvas.clipRect(p.getZoomRect());
			p.draw(canvas, this, highQ, dontRerender, mScaleInProgress);
			canvas.restore();
		}
	}

	protected void drawCutMode(Canvas canvas) {
		if (mCutMode == CUT_MODE_NONE) {
			return;
		}
		// Shades the whole view whenever cut mode is on, even before anything is marked.
		canvas.drawRect(0, 0, getWidth(), getHeight(), mCutShadePaint);
		if (mCutMode == CUT_MODE_RECT && !mCutRect.isEmpty()) {
			canvas.drawRect(mCutRect, mCutPaint);
		} else if (mCutMode == CUT_MODE_FREE && !mCutPath.isEmpty()) {
			canvas.drawPath(mCutPath, mCutPaint);
		}
	}

	// ---------------------------------------------------------------- cut mode

	public void initCutFreeMode() {
		mCutMode = CUT_MODE_FREE;
		mCutRect.setEmpty();
		mCutPath.reset();
		invalidate();
	}

	public void initCutRectMode() {
		mCutMode = CUT_MODE_RECT;
		mCutRect.setEmpty();
		mCutPath.reset();
		invalidate();
	}

	public boolean isCutModeActive() {
		return mCutMode != CUT_MODE_NONE;
	}

	public void cancelCutMode() {
		mCutMode = CUT_MODE_NONE;
		mCutRect.setEmpty();
		mCutPath.reset();
		invalidate();
	}

	/**
	 * The shown content inside the cut area (outside a free shape transparent), or null when
	 * nothing has been marked.
	 */
	public Bitmap obtainCutRectBitmap() {
		// mCutRect also grows with the free shape, so it bounds the marked area in both modes, in
		// view coordinates.
		Rect r = new Rect();
		mCutRect.roundOut(r);
		// A cut outside the view, or never dragged open and so still empty, gives null.
		if (!r.intersect(0, 0, getWidth(), getHeight()) || r.isEmpty()) {
			return null;
		}
		Bitmap b = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// Shifts the drawing so the cut's top left corner lands at 0,0 in the bitmap.
		c.translate(-r.left, -r.top);
		// In free mode the path clips, so everything outside the shape stays transparent.
		if (mCutMode == CUT_MODE_FREE && !mCutPath.isEmpty()) {
			c.clipPath(mCutPath);
		}
		// White fills only the clipped area, under the pages.
		c.drawColor(Color.WHITE);
		// Drawn like onDraw but with both flags true and without the cut shading.
		drawPages(c, true, true);
		return b;
	}

	protected boolean onCutTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps the parent from taking over the stroke until the finger lifts.
				getParent().requestDisallowInterceptTouchEvent(true);
				mCutStartX = x;
				mCutStartY = y;
				// Starts as an empty rect at the touch point, so a tap without movement stays
				// empty and yields no bitmap.
				mCutRect.set(x, y, x, y);
				if (mCutMode == CUT_MODE_FREE) {
					mCutPath.reset();
					mCutPath.moveTo(x, y);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mCutMode == CUT_MODE_FREE) {
					mCutPath.lineTo(x, y);
					// Grows the bounds with every point of the shape.
					mCutRect.union(x, y);
				} else {
					// Normalised so that dragging up or left still gives left <= right and top <=
					// bottom.
					mCutRect.set(Math.min(mCutStartX, x), Math.min(mCutStartY, y), Math.max(mCutStartX, x), Math.max(mCutStartY, y));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mCutMode == CUT_MODE_FREE) {
					// Closing joins the last point to the first, giving the shape that the clip
					// uses.
					mCutPath.close();
				}
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			default:
				break;
		}
		invalidate();
		// Every event is consumed in cut mode, so no pan, zoom or tap gesture runs.
		return true;
	}

	// ---------------------------------------------------------------- touch

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCutMode != CUT_MODE_NONE) {
			return onCutTouchEvent(event);
		}
		// The activity may claim a second finger touching down; when it does, neither detector
		// sees the event.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
			PdfReaderActivity a = PdfReaderActivity.get();
			if (a != null && a.pdfView2FingerTapOverride(this)) {
				return true;
			}
		}
		// The scale detector goes first, so mScaleInProgress is already set when onScroll checks
		// it.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			boolean wasScrolling = mViewScrollInProgress;
			mViewScrollInProgress = false;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
			// Only after a drag; onScaleEnd re-renders after a pinch.
			if (wasScrolling) {
				// re-render in full quality for the final position
				for (PdfRawPage p : mRawPages) {
					p.lockZoom();
				}
				invalidate();
			}
		}
		return true;
	}

	/**
	 * The media items under a view point, from the page under it.
	 */
	protected List<PdfMedia.PdfMediaItem> getMediaAt(float x, float y) {
		List<PdfMedia.PdfMediaItem> result = new ArrayList<>();
		for (int i = 0; i < mRawPages.length; i++) {
			PdfRawPage p = mRawPages[i];
			// Turns the view point into page-local coordinates at the current zoom, using the same
			// offset as drawPages' translate.
			float px = x + mPanX - mPageLeft[i] * mZoom;
			float py = y + mPanY - mPagesTop * mZoom;
			RectF zr = p.getZoomRectF();
			if (!zr.contains(px, py)) {
				continue;
			}
			List<PdfMedia.PdfMediaItem> items = getMediaForPage(p.getIdx());
			if (items == null) {
				continue;
			}
			for (PdfMedia.PdfMediaItem item : items) {
				// Item rect at the page's zoomed size, shifted by the page rect's origin.
				RectF r = item.getOnPageRect(zr.width(), zr.height());
				r.offset(zr.left, zr.top);
				if (r.contains(px, py)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops a running fling.
			mScroller.forceFinished(true);
			// Only zoomed content claims the touch; at zoom 1 the parent may still take the swipe.
			if (mZoom > 1f && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			PdfReaderActivity a = PdfReaderActivity.get();
			if (a == null) {
				return false;
			}
			List<PdfMedia.PdfMediaItem> items = getMediaAt(e.getX(), e.getY());
			// If the activity does not handle the media tap, the tap toggles the overlay instead.
			if (!items.isEmpty() && a.onPdfMediaClick(items)) {
				return true;
			}
			if (a.isOverlayShown()) {
				a.hideOverlay(true);
			} else {
				a.showOverlay(true);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mScroller.forceFinished(true);
			// Toggles: zoomed content resets to 1; otherwise it zooms to DOUBLE_TAP_ZOOM around
			// the tap.
			if (mZoom > 1f) {
				resetZoom();
			} else {
				setZoomInternal(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			PdfReaderActivity a = PdfReaderActivity.get();
			if (a != null) {
				a.pdfViewLongPressOverride(PdfView.this);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// At zoom 1 there is nothing to pan, and during a pinch the scale detector moves the
			// content.
			if (mZoom <= 1f || mScaleInProgress) {
				return false;
			}
			mViewScrollInProgress = true;
			float oldX = mPanX;
			// The distance is the previous position minus the current one, so adding it moves the
			// content with the finger.
			mPanX += distanceX;
			mPanY += distanceY;
			clampScroll();
			// at the left or right edge the pager may take over the swipe
			if (oldX == mPanX && Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// e1 can be null. The media swipe event is sent at any zoom, before the zoom check.
			if (e1 != null) {
				List<PdfMedia.PdfMediaItem> items = getMediaAt(e1.getX(), e1.getY());
				PdfReaderActivity a = PdfReaderActivity.get();
				if (!items.isEmpty() && a != null) {
					a.onPdfMediaGestureEvent(items, "swipe");
				}
			}
			if (mZoom <= 1f) {
				return false;
			}
			// The velocity is negated because the pan moves opposite to the finger; the bounds
			// match clampScroll.
			mScroller.fling((int) mPanX, (int) mPanY, (int) -velocityX, (int) -velocityY,
					0, (int) maxScrollX(), 0, (int) maxScrollY());
			postInvalidateOnAnimation();
			return true;
		}
	}

	protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Set before any onScale, so setZoomInternal withholds the full-quality flag during
			// the pinch.
			mScaleInProgress = true;
			mScroller.forceFinished(true);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is relative to the previous scale event, so it multiplies the current
			// zoom.
			setZoomInternal(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mScaleInProgress = false;
			for (PdfRawPage p : mRawPages) {
				// Reapplies the final zoom with the flag true, which setZoomInternal withheld
				// during the pinch.
				p.setZoom(mZoom, true);
			}
			invalidate();
		}
	}
}
