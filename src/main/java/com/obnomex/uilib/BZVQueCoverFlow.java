/*
 * Draws a stack of item views supplied by a controller: the selected item sits full size in a
 * front slot, and the items after it shrink and fade toward a back slot as they scroll along one
 * offset, mZOffs, which moves 100 units per item. setController attaches the controller and clears
 * mItemParent, so the next layout runs recalc. recalc pulls the attributes, computes the slot
 * rectangles for the measured mode and sizes the view cache. Touches go through a GestureDetector:
 * drags move the offset directly, while flings and releases hand it to a Scroller. onDraw advances
 * the Scroller, derives the selection from the offset and paints each item's drawing-cache bitmap
 * between the two slots. Selection and move callbacks are posted to the view's message queue
 * instead of being called inline.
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

/**
 * Implements OnGestureListener itself, so mGest routes down, scroll, fling and tap callbacks back
 * into this view.
 */
public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener{
	/**
	 * onMeasure only ever assigns PORTRAIT or LANDSCAPE; recalc's INVALID branch centres both
	 * slots horizontally instead of anchoring them left and right.
	 */
	public static enum MODE{
		PORTRAIT,LANDSCAPE,
		//when initialized by xml, don't know the current width/height
		INVALID,
		
	}
	//QueCover Controller
	public static abstract class QueCoverController{
		/**
		 * Set by setController; every helper below dereferences it, so the controller must be
		 * attached before any of them is called.
		 */
		protected BZVQueCoverFlow mQueCoverFlow;
		//get material view
		public abstract View getView(int position,MODE mode,boolean isSelected,View convertView,ViewGroup parent);
		//how many materials will be managed
		public abstract int getItemCount();
		//notify parent View to invalidate
		public void invalidate(){
			// postInvalidate lets this be called from a non-UI thread.
			mQueCoverFlow.postInvalidate();
		}
		//invalidate a spec view cache,need re-draw
		public void invalidateView(int position){
			// The cache change is posted so it runs on the UI thread; the item's bitmap is
			// dropped, and onDraw rebuilds it on the next frame.
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateRunnable(position));
		}
		//invalidate and regain a spec view cache,need re-draw
		public void invalidateViewWithRegain(int position){
			// Besides dropping the bitmap, this asks getView for a fresh view, passing the old one
			// as convertView.
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateRunnable(position, true));
		}
		//set selected item, same as mQueCoverFlow.setSelected(position)
		public void setSelected(int position){
			mQueCoverFlow.setSelected(position);
		}
		//scroll to item[position], same as mQueCoverFlow.smoothScrollTo(position)
		public boolean smoothScrollTo(int position){
			return mQueCoverFlow.smoothScrollTo(position);
		}
		//get selected position, same as mQueCoverFlow.getSelected()
		public int getSelected(){
			return mQueCoverFlow.getSelected();
		}
		//callback when moving, dir indicates the direction, from small position to larger, dir>0,else dir<0
		public void onMoveStarted(float dir){};
		/**
		 * The second argument receives the flag passed to fireOnSelectionChanded: true when the
		 * offset was an exact multiple of Z_OFFS_PER_ITEM at detection time.
		 */
		public void onSelectionChanged(int position,boolean byClickOrFling){};
		//on click selected item
		protected void onClickSelected(){};
		//getAttr
		public float getFloatAttr(ATTR fieldName,float defVal){
			return defVal;
		}
		public int getIntAttr(ATTR fieldName,int defVal){
			return defVal;
		}
	}
	/**
	 * One key per tunable field below; recalc passes each key with the field's current value as
	 * the default.
	 */
	public static enum ATTR{
		FLOAT_PADDING_PORT_LEFT,
		FLOAT_PADDING_PORT_TOP,
		FLOAT_PADDING_PORT_RIGHT,
		FLOAT_PADDING_PORT_BOTTOM,
		FLOAT_PADDING_LAND_LEFT,
		FLOAT_PADDING_LAND_TOP,
		FLOAT_PADDING_LAND_RIGHT,
		FLOAT_PADDING_LAND_BOTTOM,
		FLOAT_FRONT_SIZE_W_PORT,
		FLOAT_FRONT_SIZE_H_PORT,
		FLOAT_FRONT_SIZE_W_LAND,
		FLOAT_FRONT_SIZE_H_LAND,
		FLOAT_BACK_SCALE_PORT,
		FLOAT_BACK_SCALE_LAND,
		FLOAT_BACK_ALPHA,
		INT_MAX_VISIBLE_ITEMS_COUNT,
		INT_MAX_VISIBLE_NAV_ITEMS_COUNT,
		FLOAT_SCROLL_SPEED_MULT,
	};
	//log tag for this View
	protected static final String TAG="BZVQueCover";
	protected static final boolean DBG=false;
	//animation interval
	protected static final int MIN_FRAME_INTERVAL=20;
	/**
	 * Offset units per item: item i is at the front exactly when mZOffs == i*100.
	 */
	protected static final float Z_OFFS_PER_ITEM=100;
	//para
	//box padding ratio
	protected float PADDING_PORT_LEFT=0;
	protected float PADDING_PORT_TOP=0;
	protected float PADDING_PORT_RIGHT=0.005f;
	protected float PADDING_PORT_BOTTOM=0;
	protected float PADDING_LAND_LEFT=0;
	protected float PADDING_LAND_TOP=0;
	protected float PADDING_LAND_RIGHT=0.005f;
	protected float PADDING_LAND_BOTTOM=0;
	//front item size ratio
	protected float FRONT_SIZE_W_PORT=1f;
	protected float FRONT_SIZE_H_PORT=1f;
	protected float FRONT_SIZE_W_LAND=1f;
	protected float FRONT_SIZE_H_LAND=1f;
	//back item scale ratio, default 70%
	protected float BACK_SCALE_PORT=0.7f;
	protected float BACK_SCALE_LAND=0.7f;
	//back item alpha, default 90%
	protected float BACK_ALPHA=0.9f;
	/**
	 * Converts finger pixels into offset units; a drag adds (dx-dy)/2*0.5, so 400 px of horizontal
	 * drag moves one item.
	 */
	protected float SCROLL_SPEED_MULT=0.5f;
	/**
	 * Depth span: alpha, scale and position are interpolated over MAX_VISIBLE_ITEMS_COUNT*100
	 * offset units, and the view cache holds up to twice this many views.
	 */
	protected int MAX_VISIBLE_ITEMS_COUNT=1;//when drawing, don't draw too many backed item
	protected int MAX_VISIBLE_NAV_ITEMS_COUNT=20;
	//runtime variable
	//current mode
	protected MODE mMode;
	//cache views
	protected ViewStore mViewStore;
	//current view size
	protected int mWidth,mHeight;
	//current selected item
	protected int mSelected=0;
	//item size in current mode
	protected int mItemWidth,mItemHeight;
	/**
	 * Created by recalc, measured and centred; used as the parent passed to getView and as the
	 * layout bounds of every cached view. Null makes onLayout rerun recalc.
	 */
	protected FrameLayout mItemParent = null;
	protected RectF mDrawRect=new RectF();//draw dest
	protected Rect mDrawSrcRect=new Rect();//draw src
	protected Paint mPaint=new Paint();
	//scroll offset, Z_OFFS_PER_ITEM per item, mSelected==0 -> offset==0
	protected float mZOffs=0,mMaxOffs,mMinOffs;
	//originator
	protected QueCoverController mCtrl;
	//gesture & flip
	protected GestureDetector mGest;
	/**
	 * Drives flings and snaps. mIsAutoScroll tells onDraw to step it, and it blocks stabilize and
	 * smoothScrollTo from starting another animation.
	 */
	protected Scroller mScroll;
	protected boolean mIsAutoScroll;
	//trigged moving started when not 0
	protected float mMoveDelta=0;
	
	//cache view measure spec
	protected int mItemWidthMeasureSpec;
	/**
	 * AT_MOST specs of the item size, built in recalc and reused when measuring every cached view.
	 */
	protected int mItemHeightMeasureSpec;
	
	//first drawn offset position
	protected int mFirstDrawnOffsetTrans;
	/**
	 * Number of items drawn behind the selected one; with the default visible count of 1 this is
	 * 0, so only the selected item is drawn.
	 */
	protected int mFirstDrawnOffsetStatic;
	
	//pre calculated values
	protected RectF mFrontRect=new RectF();
	/**
	 * The two end slots onDraw interpolates between, plus the padded box; recalc recomputes all
	 * three.
	 */
	protected RectF mBackRect=new RectF();
	protected RectF mBox=new RectF();
	public BZVQueCoverFlow(Context context) {
		this(context,null);
	}
	public BZVQueCoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	public BZVQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGest=new GestureDetector(getContext(),this);
		mScroll=new Scroller(getContext());
		
	}
	/**
	 * Rounds val*p/100; for example getPerc(200, 12.5f) gives 25.
	 */
	protected static int getPerc(int val,float p){
		return Math.round(val*p/100f);
	}
	protected static int getPerc(int val,float p,int floor){
		return Math.round(val*p/100f);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs on a size change, or after setController cleared mItemParent; relies on onMeasure
		// having set mWidth, mHeight and mMode first.
		if(changed||mItemParent==null){
			recalc();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		mWidth=getMeasuredWidth();
		mHeight=getMeasuredHeight();
		// A square view counts as portrait.
		if(mWidth>mHeight){
			mMode=MODE.LANDSCAPE;
		}else{
			mMode=MODE.PORTRAIT;
		}
	}
	
	/**
	 * Reloads attributes, offset bounds and a fresh ViewStore, so all cached views are discarded.
	 * It then recomputes the slot geometry for mMode.
	 */
	protected void recalc() {
		if(mCtrl!=null){
			PADDING_PORT_LEFT=mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT, PADDING_PORT_LEFT);
			PADDING_PORT_TOP=mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP, PADDING_PORT_TOP);
			PADDING_PORT_RIGHT=mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT, PADDING_PORT_RIGHT);
			PADDING_PORT_BOTTOM=mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM, PADDING_PORT_BOTTOM);
			PADDING_LAND_LEFT=mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT, PADDING_LAND_LEFT);
			PADDING_LAND_TOP=mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP, PADDING_LAND_TOP);
			PADDING_LAND_RIGHT=mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT, PADDING_LAND_RIGHT);
			PADDING_LAND_BOTTOM=mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM, PADDING_LAND_BOTTOM);
			FRONT_SIZE_W_PORT=mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT, FRONT_SIZE_W_PORT);
			FRONT_SIZE_H_PORT=mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT, FRONT_SIZE_H_PORT);
			FRONT_SIZE_W_LAND=mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND, FRONT_SIZE_W_LAND);
			FRONT_SIZE_H_LAND=mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND, FRONT_SIZE_H_LAND);
			BACK_SCALE_PORT=mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT, BACK_SCALE_PORT);
			BACK_SCALE_LAND=mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND, BACK_SCALE_LAND);
			BACK_ALPHA=mCtrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA, BACK_ALPHA);
			SCROLL_SPEED_MULT=mCtrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT, SCROLL_SPEED_MULT);
			
			MAX_VISIBLE_ITEMS_COUNT=mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT, MAX_VISIBLE_ITEMS_COUNT);
			MAX_VISIBLE_NAV_ITEMS_COUNT=mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT);
			
			
			// Lets scrolling overshoot the last item by 30 units: with 5 items the maximum is
			// (5+0.3-1)*100 = 430, while the last item sits at 400. The minimum of -40 allows a
			// similar overshoot before item 0.
			mMaxOffs=(mCtrl.getItemCount()+0.3f-1)*Z_OFFS_PER_ITEM;
			mMinOffs=-40f;
			// Capacity is twice the visible count, capped by the item count; 1 visible item and 10
			// items give 2 cached views.
			mViewStore=new ViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT*2, mCtrl.getItemCount()));
			//first drawn offset position
			mFirstDrawnOffsetTrans=MAX_VISIBLE_ITEMS_COUNT;//drawing reference 
			mFirstDrawnOffsetStatic=mFirstDrawnOffsetTrans-1;//reference for position
		}
		
		mItemParent=new FrameLayout(getContext());
		switch(mMode){
		case PORTRAIT:{
			//box
			mBox.left=PADDING_PORT_LEFT*mWidth;
			// Right padding is subtracted from the full width: 1000 px with 0.005 gives right =
			// 995.
			mBox.right=(1-PADDING_PORT_RIGHT)*mWidth;
			mBox.top=PADDING_PORT_TOP*mHeight;
			mBox.bottom=(1-PADDING_PORT_BOTTOM)*mHeight;
			//front
			mItemWidth=Math.round(mBox.width()*FRONT_SIZE_W_PORT);
			mItemHeight=Math.round(mBox.height()*FRONT_SIZE_H_PORT);
			// The front slot is anchored at the bottom-left of the box. The back slot sits at the
			// right, its top lowered by 30% of the height difference: front 1000 and back 700 put
			// the back top at box.top+90.
			mFrontRect.set(0, 0, mItemWidth, mItemHeight);
			//back
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			// The rect starts at the origin, so scaling all four edges only shrinks right and
			// bottom, which scales the size.
			mBackRect.left*=BACK_SCALE_PORT;
			mBackRect.top*=BACK_SCALE_PORT;
			mBackRect.right*=BACK_SCALE_PORT;
			mBackRect.bottom*=BACK_SCALE_PORT;
			//align front/back
			//front bottom along left
			mFrontRect.offsetTo(mBox.left, mBox.bottom-mFrontRect.height());
			//back top along right
			mBackRect.offsetTo(mBox.right-mBackRect.width(), mBox.top+(mFrontRect.height()-mBackRect.height())*0.3f);
			break;}
		// Same geometry as portrait, using the LAND fields.
		case LANDSCAPE:{
			//box
			mBox.left=PADDING_LAND_LEFT*mWidth;
			mBox.right=(1-PADDING_LAND_RIGHT)*mWidth;
			mBox.top=PADDING_LAND_TOP*mHeight;
			mBox.bottom=(1-PADDING_LAND_BOTTOM)*mHeight;
			//front
			mItemWidth=Math.round(mBox.width()*FRONT_SIZE_W_LAND);
			mItemHeight=Math.round(mBox.height()*FRONT_SIZE_H_LAND);
			mFrontRect.set(0, 0, mItemWidth, mItemHeight);
			//back
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left*=BACK_SCALE_LAND;
			mBackRect.top*=BACK_SCALE_LAND;
			mBackRect.right*=BACK_SCALE_LAND;
			mBackRect.bottom*=BACK_SCALE_LAND;
			//align front/back
			//front bottom along left
			mFrontRect.offsetTo(mBox.left, mBox.bottom-mFrontRect.height());
			//back top along right,top+30% offset
			mBackRect.offsetTo(mBox.right-mBackRect.width(), mBox.top+(mFrontRect.height()-mBackRect.height())*0.3f);
			break;}
		// Uses the portrait fields but centres both slots horizontally, front at the bottom of the
		// box and back at its top.
		case INVALID:
			mBox.left=PADDING_PORT_LEFT*mWidth;
			mBox.right=(1-PADDING_PORT_RIGHT)*mWidth;
			mBox.top=PADDING_PORT_TOP*mHeight;
			mBox.bottom=(1-PADDING_PORT_BOTTOM)*mHeight;
			//front
			mItemWidth=Math.round(mBox.width()*FRONT_SIZE_W_PORT);
			mItemHeight=Math.round(mBox.height()*FRONT_SIZE_H_PORT);
			mFrontRect.set(0, 0, mItemWidth, mItemHeight);
			//back
			mBackRect.set(0, 0, mItemWidth, mItemHeight);
			mBackRect.left*=BACK_SCALE_PORT;
			mBackRect.top*=BACK_SCALE_PORT;
			mBackRect.right*=BACK_SCALE_PORT;
			mBackRect.bottom*=BACK_SCALE_PORT;
			//align front/back
			//front bottom aligned center
			mFrontRect.offsetTo(mBox.left+(mBox.width()-mFrontRect.width())/2, mBox.bottom-mFrontRect.height());
			//back top aligned center
			mBackRect.offsetTo(mBox.left+(mBox.width()-mBackRect.width())/2, mBox.top);
			break;
		default:
			throw new IllegalStateException();
		}
		// AT_MOST lets an item measure smaller than the slot; drawBitmap later stretches its
		// bitmap to mDrawRect anyway.
		mItemWidthMeasureSpec=MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec=MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
		mItemParent. measure(mItemWidthMeasureSpec,mItemHeightMeasureSpec);
		//position aligned center
		int l=(mWidth-mItemWidth)/2;
		int t=(mHeight-mItemHeight)/2;
		mItemParent.layout(l,t, l+mItemWidth, t+mItemHeight);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so onFling can set mIsAutoScroll on ACTION_UP before stabilize
		// runs; stabilize then returns early and the fling is not cut off.
		boolean ret=mGest.onTouchEvent(event);
		// A single-finger release or cancel without a fling snaps back to mSelected through
		// stabilize.
		if(event.getPointerCount()==1){
			switch(event.getActionMasked()){
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				stabilize();
				break;
			}
		}
		return ret;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// mViewStore stays null until recalc runs with a controller. In edit mode only the box,
		// back slot and front slot are outlined.
		if(mViewStore==null){
			//DBG
			if(isInEditMode()){
				//draw debug area
				Paint p=new Paint();
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3f);
				p.setColor(Color.GREEN);
				canvas.drawRect(mBox, p);
				p.setStrokeWidth(2f);
				p.setColor(Color.BLUE);
				canvas.drawRect(mBackRect, p);
				p.setColor(Color.RED);
				canvas.drawRect(mFrontRect, p);
			}
			return;
		}
		
		// This is measured on the offset before this frame's scroller step is applied, and again on
		// the final offset when the scroller finishes.
		boolean isOffsMatchSelected=Math.abs(mZOffs%Z_OFFS_PER_ITEM)<0.001f;
		if(mIsAutoScroll){
			//automatically scrolling
			if(mScroll.computeScrollOffset()){
				postNextAnimRedraw();
			}
			mZOffs=(mScroll.getCurrX());
			mZOffs=ensureOffsBounds(mZOffs);
			if(mScroll.isFinished()){
				//automatically scroll finished
				mIsAutoScroll=false;
				isOffsMatchSelected=Math.abs(mZOffs%Z_OFFS_PER_ITEM)<0.001f;
				// mIsAutoScroll was cleared just above, so stabilize is not blocked. A scroll that
				// lands exactly on an item reports the selection with a true flag; one that stops
				// between items, such as a fling, snaps to mSelected instead.
				if(isOffsMatchSelected){
					//selection changed check
					fireOnSelectionChanded(mSelected,isOffsMatchSelected);
				}else{
					stabilize();
				}
			}
		}
		mZOffs=ensureOffsBounds(mZOffs);
		//draw [mSelected]~[mSelected+maxOffset]
		final float interpolV=mZOffs/Z_OFFS_PER_ITEM;
		final float subV=interpolV-(int)Math.floor(interpolV);
		int from=(int)(Math.floor(interpolV)+(subV>0.5?1:0));
		int numOffs=MAX_VISIBLE_ITEMS_COUNT;
		final float interpolAlphaDiv=Z_OFFS_PER_ITEM*numOffs;
		//selection changed check
		if(mSelected!=from){
			fireOnSelectionChanded(from,isOffsMatchSelected);
		}
		mSelected=from;
		// At the minimum offset -40: interpolV -0.4, floor -1, subV 0.6, so from is already 0.
		if(from<0)mSelected=0;
		//bound check
		int to=Math.min(from+mFirstDrawnOffsetStatic, mCtrl.getItemCount()-1);
		for(int i=to;i>=from;--i){
			// Returns a cached view or builds one; null when the store has no entry it can reuse.
			View item=mViewStore.obtainView(mSelected,i);
			if(item==null)continue;
			//alpha depending on delta offset
			float z=i*Z_OFFS_PER_ITEM;
			// interpolation is linear between the front value at delta 0 and the back value at
			// delta interpolAlphaDiv. An item exactly at the front gets 255; one full span back
			// gets round(0.9*255) = 230.
			int alpha=Math.round(interpolation(z-mZOffs, interpolAlphaDiv, 255, BACK_ALPHA*255));
			if(i==to&&to-from>=MAX_VISIBLE_ITEMS_COUNT&&subV>=0.5f){
				//extend hiding if needed
				alpha=Math.round((subV-0.5f)*(BACK_ALPHA*255)/0.5f);
			}else if(i==from&&alpha>255){
				//alpha reverse when moving to tail
				alpha=Math.round(interpolation(subV, 0.5f, 255, 0));
			}
			// When the offset has passed the from item (offset 225, subV 0.25), the linear alpha
			// exceeds 255. The branch above replaces it with 255*(0.5-subV)/0.5, here 128, fading
			// that item out.
			mPaint.setAlpha(alpha);
			//size depending on delta offset
			float s=interpolation(z-mZOffs, interpolAlphaDiv, 1, mMode==MODE.PORTRAIT?BACK_SCALE_PORT:BACK_SCALE_LAND);
			//top left position depending on delta offset
			float x=interpolation(z-mZOffs, interpolAlphaDiv, mFrontRect.left, mBackRect.left);
			// Scale and top-left use the same linear curve; with a one-item span, a delta of 50
			// places the item midway between the two slots.
			float y=interpolation(z-mZOffs, interpolAlphaDiv, mFrontRect.top, mBackRect.top);
			//update interpolated draw rect
			mDrawRect.set(mFrontRect);
			mDrawRect.left*=s;
			mDrawRect.top*=s;
			mDrawRect.right*=s;
			mDrawRect.bottom*=s;
			mDrawRect.offsetTo(x,y);
			
			// The bitmap is rebuilt here after InvalidateRunnable destroyed it, or when it has
			// been recycled.
			if (item.getDrawingCache() == null
					|| item.getDrawingCache().isRecycled()) {
				item.buildDrawingCache();
			}
			Bitmap bmp = item.getDrawingCache();
			// The source is the whole bitmap, stretched into mDrawRect.
			mDrawSrcRect.set(0, 0, bmp.getWidth(),
					bmp.getHeight());
			canvas.drawBitmap(item.getDrawingCache(), mDrawSrcRect, mDrawRect,
					mPaint);
		}
	}
	protected float ensureOffsBounds(float v) {
		if(v<mMinOffs)v=mMinOffs;
		else if(v>mMaxOffs)v=mMaxOffs;
		return v;
	}
	@Override
	public boolean onDown(MotionEvent arg0) {
		// Returning true makes onTouchEvent return true for ACTION_DOWN, so the view keeps
		// receiving the gesture's move and up events.
		return true;
	}
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float dx,
			float dy) {
		//scroll auto
		int v_dest=Math.round((dy-dx)/2*SCROLL_SPEED_MULT);
		// Clamping the extreme ints yields round(mMinOffs) and round(mMaxOffs) as the fling
		// limits.
		int min=Math.round(ensureOffsBounds(Integer.MIN_VALUE));
		int max=Math.round(ensureOffsBounds(Integer.MAX_VALUE));
		int v_org=Math.round(mZOffs);
		mScroll.fling(v_org,0,v_dest,0,min, max, 0, 0);
		mIsAutoScroll=true;
		postInvalidate();
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		//nothing
	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float dx,
			float dy) {
		mIsAutoScroll=false;
		//zot:original offs
		float zot=mZOffs;
		// A leftward or upward drag increases the offset: dx 40, dy 0 adds 10 units.
		mZOffs=ensureOffsBounds(zot+(dx-dy)/2*SCROLL_SPEED_MULT);
		// A drag pinned at a bound changes nothing, so it fires nothing and redraws nothing.
		if(zot!=(mZOffs)){
			fireMoveStarted(mZOffs-zot);
			postInvalidate();
		}
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		//nothing
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Only taps inside the front slot count, wherever the scroll currently stands.
		if(mFrontRect.contains(e.getX(), e.getY())){
			//element selected
			if(mCtrl!=null){
				mCtrl.onClickSelected();
			}
			return true;
		}
		return false;
	}
	
	protected void stabilize() {
		// Leaves a running fling or snap untouched.
		if(mIsAutoScroll)return;
		int t=(int) (mSelected * Z_OFFS_PER_ITEM);
		int o=Math.round(mZOffs);
		int d=t-o;
		// Already within rounding of the slot: set the exact offset and just redraw.
		if(d==0){
			//selection changed check
			mZOffs=(mSelected * Z_OFFS_PER_ITEM);
			mIsAutoScroll=false;
			postInvalidate();
			return;
		}
		mScroll.startScroll(o,0, d, 0, getAutoScrollInterval(d));
		mIsAutoScroll=true;
		postInvalidate();
	}
	protected int getAutoScrollInterval(int d) {
		// 500 ms for a distance up to one item, otherwise 1500 ms; any negative d counts as short,
		// so d = -300 also gives 500.
		return d<=Z_OFFS_PER_ITEM?500:1500;
	}
	//invoked when there are more frames
	protected void postNextAnimRedraw(){
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}
	/**
	 * Linear map: x=0 gives yFrom, x=xMax gives yTo, and x beyond either end extrapolates.
	 */
	protected float interpolation(float x,float xMax,float yFrom, float yTo) {
		return (yFrom-yTo)*(xMax-x)/xMax+yTo;
	}
	public QueCoverController getController() {
		return mCtrl;
	}
	public void setController(QueCoverController c) {
		// Clearing mItemParent and requesting a layout makes onLayout rerun recalc with the new
		// controller's attributes.
		mCtrl=c;
		// Back-link used by the controller's helper methods.
		mCtrl.mQueCoverFlow=this;
		mItemParent=null;
		requestLayout();
		// Starts at item 0 with the offset at 0.
		setSelected(0);
	}
	//set currently selected
	protected void setSelected(int position) {
		// No range check here; onDraw clamps the offset and derives mSelected again.
		mSelected=(position);
		mZOffs=(mSelected*Z_OFFS_PER_ITEM);
		postInvalidate();
	}
	protected boolean smoothScrollTo(int position) {
		//outRange fast interrupted
		if(mIsAutoScroll||mCtrl.getItemCount()<=position||position<0)return false;
		//selection changed check
		final int s=Math.round(mZOffs);
		int d=(int) (position*Z_OFFS_PER_ITEM)-s;
		float zot=mZOffs;
		if(d==0){
			// Already at the target: the offset is reset to mSelected's slot and no animation
			// starts.
			mZOffs=(mSelected * Z_OFFS_PER_ITEM);
			mIsAutoScroll=false;
			postInvalidate();
			return false;
		}else{
			mScroll.startScroll(s,0, d, 0, getAutoScrollInterval(d));
		}
		mIsAutoScroll=true;
		//selection changed check
		fireMoveStarted(mZOffs-zot);
		postInvalidate();
		return true;
	}
	protected int getSelected() {
		return mSelected;
	}
	
	protected void fireOnSelectionChanded(int p,boolean c) {
		synchronized(this){
			// A boundary-aligned change clears the last direction, so the next move in either
			// direction reports onMoveStarted again.
			if(c)mMoveDelta=0;
			post(new SelectionChangedRunnable(p, c));
		}
	}
	class SelectionChangedRunnable implements Runnable {
		
		private int position;
		private boolean resetOffset;
		
		public SelectionChangedRunnable(int position,boolean resetOffset){
			this.position=position;
			this.resetOffset=resetOffset;
		}
		@Override
		public void run() {
			// Any Throwable from the controller is caught, so it does not propagate out of the
			// posted task.
			try{
				mCtrl.onSelectionChanged(position,resetOffset);
			}catch(Throwable e){}
		}
		
	}
	class MoveStartedRunnable implements Runnable {

		private float delta;
		
		public MoveStartedRunnable(float delta){
			this.delta=delta;
		}
		@Override
		public void run() {
			try{
				mCtrl.onMoveStarted(delta);
			}catch(Throwable e){}
		}
		
	}
	protected void fireMoveStarted(float delta) {
		synchronized(this){
			// Repeats in the same direction are suppressed: drag deltas +10 then +5 fire once, and
			// a later -3 fires again.
			if(mMoveDelta<0&&delta<0||mMoveDelta>0&&delta>0)return;
			mMoveDelta=delta;
			post(new MoveStartedRunnable(delta));
		}
	}
	class InvalidateRunnable implements Runnable {

		private int position;
		private boolean regain=false;
		
		public InvalidateRunnable(int position){
			this.position=position;
		}
		
		public InvalidateRunnable(int position,boolean regain){
			this.position=position;
			this.regain=regain;
		}
		@Override
		public void run() {
			try{
				// Runs on the UI thread after posting; exceptions, for example from a null store,
				// are caught.
				mViewStore.invalidatePosition(position,regain);
			}catch(Throwable e){}
		}
		
	}
	//cached view
	class CachedView{
		//cached view
		View view;
		//item position
		int position;
		CachedView(View view,int position){
			this.view=view;
			this.position=position;
		}
	}
	//cache views
	//2*max number of visible items
	class ViewStore{
		
		/**
		 * Holds CachedView entries, never more than capacity.
		 */
		protected LinkedList cachedViews=new LinkedList();
		//max number of cached views
		protected int capacity;
		
		ViewStore(int c){
			capacity=c;
		}
		/**
		 * Searches the cache by position first. If there is room, it builds a new view; otherwise
		 * it evicts the entry farthest from selected and reuses that view as convertView.
		 */
		public View obtainView(int selected,int position){
			synchronized(this){
				//exists
				Iterator  i=cachedViews.iterator();
				while(i.hasNext()){
					CachedView v=(CachedView) i.next();
					if(v.position==position){
						return v.view;
					}
				}
				//new
				if(cachedViews.size()<capacity){
					//space fed
					View newView=mCtrl.getView(position, mMode,selected==position, null,
						mItemParent);
					// Measures and lays out at slot size before building the drawing cache, so the
					// bitmap matches the item slot.
					newView.  measure(mItemWidthMeasureSpec,mItemHeightMeasureSpec);
					newView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
					
					// Colour 0 is transparent black, used as the drawing cache background.
					newView.setDrawingCacheBackgroundColor(0);
				    newView.setDrawingCacheQuality( View.DRAWING_CACHE_QUALITY_HIGH);
				    newView.buildDrawingCache();
					CachedView c=new CachedView(newView, position);
					cachedViews.add(c);
					return newView;
				}
				//purge views far from current
				CachedView minC=null;
				i=cachedViews.iterator();
				while(i.hasNext()){
					//find the view farthest from current
					CachedView v=(CachedView) i.next();
					// Strictly greater keeps the earliest entry on ties: with selected 5 and
					// cached positions 3 then 7, position 3 is evicted.
					if(minC==null||Math.abs(v.position-selected)>Math.abs(minC.position-selected)){
						minC=v;
					}
				}
				// Reached only when the list is empty while capacity is 0.
				if(minC==null){
					//big err
					return null;
				}
				//old
				minC.view.destroyDrawingCache();
				View newView=mCtrl.getView(position, mMode,selected==position, minC.view,
						mItemParent);
				minC.view=newView;
				newView.  measure(mItemWidthMeasureSpec,mItemHeightMeasureSpec);
				newView.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
				newView.setDrawingCacheBackgroundColor(0);
			    newView.setDrawingCacheQuality( View.DRAWING_CACHE_QUALITY_HIGH);
			      newView.buildDrawingCache();
				minC.position=position;
				return newView;
			}
		}
		public void invalidatePosition(int position,boolean regain) {
			synchronized(this){
				Iterator i=cachedViews.iterator();
				while(i.hasNext()){
					//find the cached view at position
					CachedView v=(CachedView) i.next();
					if(v.position==position){
						v.view.destroyDrawingCache();
						if(regain){
							// The replaced view gets no new bitmap here; onDraw builds it because
							// getDrawingCache is then null.
							v.view = mCtrl.getView(position, mMode,mSelected==position, v.view, mItemParent);
						}
						// Redraws the outer view so the change appears.
						postInvalidate();
						break;
					}
				}
			}
		}
	}
}
