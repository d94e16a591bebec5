/*
 * Draws a stack of item views that recede in depth and lets drag gestures scroll through them. The
 * nearest item is large and opaque near the bottom of the view, and farther items are smaller and
 * fainter toward the top. A QueCoverController supplies the item count, how many items show at
 * once and the bound views, and setController sizes a ViewStore from those counts. onMeasure
 * derives the front and back rectangles and the item parent, which onLayout centres and obtainView
 * lays items out against, so measuring must happen before the first draw with a controller.
 * onScroll moves mZOffs and requests a redraw, and onDraw turns mZOffs into a range of positions
 * and blits each item's drawing cache.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.Iterator;
import java.util.LinkedList;

public class CopyOfQueCoverFlow extends View implements GestureDetector.OnGestureListener {
	
	protected static final String TAG = "QueCover";
	protected static final boolean DBG = false;
		
	public enum MODE { PORTRAIT, LANDSCAPE }
	
	/**
	 * Depth units per item: an mZOffs of 100 puts item 1 at the front, and 250 is halfway from
	 * item 2 to item 3.
	 */
	protected static final float Z_OFFS_PER_ITEM = 100;
	
	// currently selected position
	protected int mSelected = 0;
	
	protected QueCoverController mCtrl;
	protected ViewStore mViewStore;
	
	/**
	 * Scroll position in depth units, kept by onScroll between 0 and (item count - 1) *
	 * Z_OFFS_PER_ITEM.
	 */
	protected float mZOffs = 0;
	
	/**
	 * The nearest item is drawn at mFrontRect and the farthest at mBackRect; onDraw interpolates
	 * each item's top-left corner and size between the two.
	 */
	protected RectF mFrontRect = new RectF();
	protected RectF mBackRect = new RectF();
	protected RectF mBox = new RectF();
	protected Rect mDrawSrcRect = new Rect(); 
	protected int mWidth;
	protected int mHeight;

	/**
	 * Exact specs of the front item size, applied to each stored view so its drawing cache matches
	 * mFrontRect before scaling.
	 */
	protected int mItemWidthMeasureSpec;
	protected int mItemHeightMeasureSpec;	
	
	protected FrameLayout mItemParent;
	
	protected boolean mMoving = false;
	
	protected MODE mMode;
	
	protected GestureDetector mGest;
	protected Scroller mScroll;
		
	protected int mScrollPxPerItem;
	protected int mMaxScrollPx;
	
	protected int mItemWidth;
	protected int mItemHeight;
	
	/**
	 * Number of items drawn behind the front one: the visible count while the front item is fading
	 * out (fraction of mZOffs at most 0.5), one less otherwise; both are set in recalc.
	 */
	protected int mFirstDrawnOffsetTrans;
	protected int mFirstDrawnOffsetStatic;

	/**
	 * Fractions of the view's width or height cut from each side to form mBox; FRONT_SIZE_* are
	 * fractions of mBox, BACK_SCALE_* give the farthest item's size relative to the front one, and
	 * BACK_ALPHA gives its opacity.
	 */
	protected float PADDING_PORT_LEFT;
	protected float PADDING_PORT_TOP;
	protected float PADDING_PORT_RIGHT;
	protected float PADDING_PORT_BOTTOM;
	protected float PADDING_LAND_LEFT;
	protected float PADDING_LAND_TOP;
	protected float PADDING_LAND_RIGHT;
	protected float PADDING_LAND_BOTTOM;
	protected float FRONT_SIZE_W_PORT;
	protected float FRONT_SIZE_H_PORT;
	protected float FRONT_SIZE_W_LAND;
	protected float FRONT_SIZE_H_LAND;
	protected float BACK_SCALE_PORT;
	protected float BACK_SCALE_LAND;
	protected float BACK_ALPHA;
	
	protected float SCROLL_SPEED_MULT;
	
	/**
	 * Holds at most capacity views keyed by position. When full, it rebinds the entry whose
	 * position is farthest from the centre of the currently drawn range.
	 */
	class ViewStore {
		
		/**
		 * Holds CachedView entries; its size never exceeds capacity because new entries are added
		 * only below it.
		 */
		protected LinkedList entries = new LinkedList();
		protected int capacity;
		
		ViewStore(int capacity) {
			this.capacity = capacity;
		}
		
		/**
		 * A position already stored returns its view unchanged, without asking the controller
		 * again, so a later change of selection does not rebind it. Otherwise the view is bound
		 * fresh or rebound from an evicted entry, then measured to the item size, laid out to
		 * mItemParent's bounds and given a new drawing cache for onDraw.
		 */
		public View obtainView(int selected, int position) {
			
			for (CachedView cv : (LinkedList<CachedView>) entries )
				if (cv.position == position) 
					return cv.view;
			
			View retv;
			if (entries.size() < capacity) {
				retv = mCtrl.qcfGetView(position, mMode, selected == position, null, mItemParent);
				retv.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				retv.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), 
						mItemParent.getBottom());
				retv.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				retv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				retv.buildDrawingCache();
				
				CachedView cv = new CachedView(retv, position);
				entries.add(cv);
			} else {
				
				// use furthest away drawn position's view
				CachedView cv = null;
				// Example: with mZOffs 230 and 4 visible, vO 2.3 rounds to 2, and adding 4 / 2
				// gives a centre of 4; if positions 0 to 7 are stored, position 0 is farthest and
				// its view is reused. Ties keep the earlier entry because the comparison is
				// strict.
				double vO = mZOffs / Z_OFFS_PER_ITEM;
				double centre = Math.floor(vO) + ((vO - Math.floor(vO) > 0.5) ? 1 : 0)
						+ mFirstDrawnOffsetTrans / 2.0;
				for (CachedView acv : (LinkedList<CachedView>) entries) {
					if (cv == null)  
						cv = acv;
					else if ((Math.abs(acv.position - centre)) > 
							(Math.abs(cv.position - centre)))
						cv = acv;
				}
				
				retv = cv.view;
				retv = mCtrl.qcfGetView(position, mMode, selected == position, retv, mItemParent);
				cv.view = retv;
				
				retv.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				retv.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), 
						mItemParent.getBottom());
				retv.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				retv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				retv.buildDrawingCache();
				
				cv.position = position;
			}
						
			return retv;
		}
		
	}
		
	class CachedView {
		
		View view;
		int position;
		
		CachedView(View view, int position) {
			this.view = view;
			this.position = position;
		}
		
	}
	
	/**
	 * Rebuilds the derived counts for the current controller; the new ViewStore starts empty, so
	 * every view is bound again. Capacity is twice the visible count capped at the item count,
	 * e.g. 4 visible of 3 items gives 3.
	 */
	protected void recalc() {
		
		if (mCtrl == null) return;
		
		mMaxScrollPx = mScrollPxPerItem * mCtrl.qcfGetItemCount();
		
		mViewStore = new ViewStore(Math.min(mCtrl.qcfGetVisibleItemCount() * 2, mCtrl.qcfGetItemCount()));
		mFirstDrawnOffsetStatic = (mFirstDrawnOffsetTrans = mCtrl.qcfGetVisibleItemCount()) - 1;
		
	}
	
	public void setController(QueCoverController ctrl) {
		
		mCtrl = ctrl;
		// recalc must run before invalidate, since onDraw does nothing until a ViewStore exists.
		recalc();
		
		invalidate();

	}

	
	/**
	 * Rounds of * perc / 100, e.g. getPerc(250, 10) returns 25.
	 */
	protected static int getPerc(int of, float perc) {
		return Math.round((float) (of * perc) / 100f);
	}
	
	protected static int getPerc(int of, float perc, int ofElse) {
		return Math.round((float) (of * perc) / 100f);
	}

	/**
	 * Only stores the index and redraws; ViewStore passes the index to the controller as
	 * wasSelected when a view is next bound.
	 */
	public void setSelected(int selected) {
		mSelected = selected;
		invalidate();
	}
	
	public int getSelected() {
		return mSelected;
	}
	
	public CopyOfQueCoverFlow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		init();
	}

	public CopyOfQueCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public CopyOfQueCoverFlow(Context context) {
		super(context);
		
		init();
	}
	
	/**
	 * Called from every constructor; sets the layout fractions and creates the gesture detector
	 * that onTouchEvent feeds.
	 */
	protected void init() {
		
		PADDING_PORT_LEFT = 0.15f;
		PADDING_PORT_TOP = 0.1f;
		PADDING_PORT_RIGHT = 0.15f;
		PADDING_PORT_BOTTOM = 0.2f;
		
		PADDING_LAND_LEFT = 0.15f;
		PADDING_LAND_TOP = 0.05f;
		PADDING_LAND_RIGHT = 0.1f;
		PADDING_LAND_BOTTOM = 0.05f;
		
		FRONT_SIZE_W_PORT= 1.0f;
		FRONT_SIZE_H_PORT= 0.75f;
		FRONT_SIZE_W_LAND = 0.6f;
		FRONT_SIZE_H_LAND = 0.6f;
		
		BACK_SCALE_PORT = 0.6f;
		BACK_SCALE_LAND = 0.6f;
		
		BACK_ALPHA = 0.4f;
		
		SCROLL_SPEED_MULT = 0.5f;
				
		mGest = new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture, so the detector goes on to report scrolls.
		return true;
	}

	// linear from b (at x = fade) to a (at x = 0), not clamped
	protected float interpolation(float x, float fade, float a, float b) {
		// Example: with fade 300, a 255, b 102 and x 70, the result is 153 * 230 / 300 + 102,
		// about 219. An x below 0 yields more than a, and an x above fade yields less than b.
		return (a - b) * (fade - x) / fade + b;
	}
			
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
	
		if (mViewStore == null) return;
		
		Paint paint = new Paint();
				
		// Example: mZOffs 260 gives vO 2.6, so ii is 3 and isTrans is false. mZOffs 230 gives ii 2
		// and isTrans true, so one extra item is drawn at the back while item 2 fades out.
		double vO = mZOffs / Z_OFFS_PER_ITEM;
		double vOFloor = Math.floor(vO);
		double vOFrac = vO - vOFloor;
		
		int ii = (int) (vOFloor + ((vOFrac > 0.5) ? 1 : 0));
		int iiFirstDrawn = (int) Math.floor(vO);
		
		boolean isTrans = vOFrac <= 0.5;
		// Distance in items from the front rectangle to the back one; cntDraw * Z_OFFS_PER_ITEM is
		// the span over which alpha, scale and position are interpolated.
		int cntDraw = mCtrl.qcfGetVisibleItemCount() - 1;
			
		int iiLast = Math.min(ii + (isTrans ? mFirstDrawnOffsetTrans : mFirstDrawnOffsetStatic),
				mCtrl.qcfGetItemCount() - 1);
		
		RectF trg = new RectF ();
		
		// draw far to near items (i.e. decreasing i)
		for (int i = iiLast; i >= ii; i--) {
			
			View item = mViewStore.obtainView(mSelected, i);
			
			float off = i * Z_OFFS_PER_ITEM;
			
			int alpha = Math.round(interpolation(off - mZOffs, cntDraw * Z_OFFS_PER_ITEM, 
					255, BACK_ALPHA * 255));
			// Alpha exceeds 255 only for an item in front of mZOffs, which is item ii during the
			// first half of a step. It then fades from 255 at fraction 0 to 0 at fraction 0.5,
			// e.g. fraction 0.3 gives 102.
			if (alpha > 255) alpha = Math.round(interpolation((float) vOFrac, 0.5f, 255, 0)); 
			paint.setAlpha(alpha);
			
			float scale = interpolation(off - mZOffs, cntDraw * Z_OFFS_PER_ITEM, 1, 
					mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
			
			float posX = interpolation(off - mZOffs, cntDraw * Z_OFFS_PER_ITEM, 
					mFrontRect.left, mBackRect.left);
			float posY = interpolation(off - mZOffs, cntDraw * Z_OFFS_PER_ITEM, 
					mFrontRect.top, mBackRect.top);
			
			// Scaling every coordinate and then moving the rectangle keeps only the scaled size;
			// offsetTo places the top-left corner at the interpolated point.
			trg.set(mFrontRect);
			trg.left *= scale;
			trg.top *= scale;
			trg.right *= scale;
			trg.bottom *= scale;
			trg.offsetTo(posX, posY);
			
			// The cache is rebuilt if it was discarded, since drawBitmap needs a live bitmap.
			if (item.getDrawingCache() == null || item.getDrawingCache().isRecycled())
				item.buildDrawingCache();
			
			Bitmap b = item.getDrawingCache();
			mDrawSrcRect.set(0, 0, b.getWidth(), b.getHeight());
			
			canvas.drawBitmap(b, mDrawSrcRect, trg, paint);
				
		}
		
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velX,
			float velY) {
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		
		int l, t, r, b;
		// Centres an item-sized box in the view; obtainView lays every item out to these bounds.
		l = (mWidth - mItemWidth) / 2;
		t = (mHeight - mItemHeight) / 2;
		
		r = l + mItemWidth;
		b = t + mItemHeight;
		
		mItemParent.layout(l, t, r, b);
		
	}
	
	
	@Override
	public void onLongPress(MotionEvent arg0) { }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		
		// A view wider than tall is landscape; a square view counts as portrait.
		if (mWidth > mHeight)
			mMode = MODE.LANDSCAPE;
		else
			mMode = MODE.PORTRAIT;
		
		
		// calculate boxes for items
		
		// container layout
		mItemParent = new FrameLayout(getContext());
		
		switch (mMode) {
			
			case PORTRAIT:
				
				mBox.left = mWidth * PADDING_PORT_LEFT ;
				mBox.right = mWidth * (1 - PADDING_PORT_RIGHT);

				mBox.top = mHeight * PADDING_PORT_TOP;
				mBox.bottom = mHeight * (1 - PADDING_PORT_BOTTOM);

				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);
				
				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				
				mBackRect.left *= BACK_SCALE_PORT;
				mBackRect.top *= BACK_SCALE_PORT;
				mBackRect.right *= BACK_SCALE_PORT;
				mBackRect.bottom *= BACK_SCALE_PORT;
				
				// Example: a 1000 x 2000 view gives mBox 150..850 by 200..1600 and a 700 x 1050
				// item; the front rect sits at (150, 550), and the 420 x 630 back rect at (290,
				// 200).
				mFrontRect.offsetTo(mBox.left + ((mBox.width() - mFrontRect.width()) / 2), 
						mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.left + ((mBox.width() - mBackRect.width()) / 2), 
						mBox.top);
				
				break;
				
			case LANDSCAPE:
				
				mBox.left = mWidth * PADDING_LAND_LEFT;
				mBox.right = mWidth * (1 - PADDING_LAND_RIGHT);

				mBox.top = mHeight * PADDING_LAND_TOP;
				mBox.bottom = mHeight * (1 - PADDING_LAND_BOTTOM);

				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);
				
				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				
				mBackRect.left *= BACK_SCALE_LAND;
				mBackRect.top *= BACK_SCALE_LAND;
				mBackRect.right *= BACK_SCALE_LAND;
				mBackRect.bottom *= BACK_SCALE_LAND;
				
				// Landscape puts the front item at the lower left of the box and the back item at
				// the upper right, so items recede diagonally.
				mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top);

				break;
				
			default: 
				throw new IllegalStateException();
			
		}
		
		mItemWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mItemWidth, View.MeasureSpec.EXACTLY);
		mItemHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mItemHeight, View.MeasureSpec.EXACTLY);
		
		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);

	}

	protected void postNextAnimRedraw() {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distX, float distY) {
		
		// use Y scroll in portrait, X scroll in landscape mode

		if (mMode == MODE.PORTRAIT) {
			float prevZOffs = mZOffs;

			// Dragging down (negative distY) moves forward through the items, kept between 0 and
			// the last item.
			mZOffs -= distY * SCROLL_SPEED_MULT;
			// Without a controller only the lower bound of 0 applies.
			if (mCtrl != null) mZOffs = Math.min(mZOffs, (mCtrl.qcfGetItemCount() - 1) * Z_OFFS_PER_ITEM);
			if (mZOffs < 0) mZOffs = 0;
			// A redraw is posted only when clamping left a change, so drags past either end cause
			// no redraw.
			if (prevZOffs != mZOffs)
				postInvalidate();
			
		} else {
			float prevZOffs = mZOffs;
			
			// In landscape, dragging left or down advances, each at a quarter of the finger
			// distance, e.g. a distX of 40 adds 10.
			mZOffs += (distX - distY) * SCROLL_SPEED_MULT / 2;
			if (mCtrl != null) mZOffs = Math.min(mZOffs, (mCtrl.qcfGetItemCount() - 1) * Z_OFFS_PER_ITEM);
			if (mZOffs < 0) mZOffs = 0; 
			if (prevZOffs != mZOffs)
				postInvalidate();
		}
		
		return true;
	}
		

	@Override
	public void onShowPress(MotionEvent arg0) { }

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// All touch input goes through the detector; only onScroll changes state.
		return mGest.onTouchEvent(ev);
	}

	/**
	 * Adapter the view draws from; qcfGetView may reuse convertView, which ViewStore passes when
	 * rebinding and leaves null when adding.
	 */
	public static abstract class QueCoverController {
		
		public abstract int qcfGetVisibleItemCount();
		/**
		 * Defaults to the full item count.
		 */
		public int qcfGetMaxVisibleNavItemsCount() {
			return qcfGetItemCount();
		}
		
		public abstract int qcfGetItemCount();	
		
		public abstract View qcfGetView (int position, MODE mode, boolean wasSelected, 
				View convertView, ViewGroup parent);
				
	}
	
}
