/*
 * A horizontal swipe container: a foreground child is dragged sideways with ViewDragHelper to
 * reveal a left or right child behind it, then settles open, closed or fully off screen.
 * Attributes read in the two-argument constructor give child ids, reveal widths, swipe-out
 * thresholds and a minimum drag distance, and onFinishInflate resolves the ids to views. onLayout
 * fills unset thresholds from the foreground width. onInterceptTouchEvent sums horizontal travel
 * and claims the gesture once it passes the minimum. onTouchEvent then feeds the helper, whose
 * callback clamps motion, toggles back-view visibility, reports full swipe-outs and picks a settle
 * target that computeScroll animates frame by frame.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.obnomex.p4plib.R;

public class SwipeLayout extends FrameLayout {

    /**
     * Direction codes passed to onSwipeOut: ON_SWIPE_RIGHT when the foreground sits exactly one
     * width left of origin, ON_SWIPE_LEFT when exactly one width right.
     */
    public static final int ON_SWIPE_RIGHT = 0;
    public static final int ON_SWIPE_LEFT = 1;
    private static final int DEFAULT_DRAG_OFFSET = 20;

    private int mRightViewId;
    private int mLeftViewId;
    private int mForegroundId;

    private int mRightViewWidth;
    private int mLeftViewWidth;

    /**
     * Drag distance past which a release throws the foreground fully off screen instead of
     * settling at the reveal width; -1 means unset until onLayout replaces it.
     */
    private int mRightOut;
    private int mLeftOut;

    /**
     * Pixels of summed horizontal travel that must be exceeded before this layout intercepts
     * touches; mDragDist holds that sum for the current gesture.
     */
    private int mMinDragDistance = 0;
    private int mDragDist = 0;

    private volatile boolean mLockDrag = false;
    /**
     * Set by the drag callback and pushed to the parent on each touch event so the parent stops
     * intercepting once the foreground is well off origin.
     */
    private boolean mDisallowParentScroll;

    private View mForegroundView;
    private View mRightView;
    private View mLeftView;

    private float mPrevX = -1;
    private float mPrevY = -1;
    private OnSwipeOutListener mOnSwipeOutListener;

    public ViewDragHelper mDragHelper;

    public SwipeLayout(@NonNull Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, 1f, new DragHelperCallback());
    }

    public SwipeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);

        mRightViewId = ta.getResourceId(R.styleable.SwipeLayout_swipe_rightView, -1);
        mLeftViewId = ta.getResourceId(R.styleable.SwipeLayout_swipe_leftView, -1);
        mForegroundId = ta.getResourceId(R.styleable.SwipeLayout_swipe_foregroundView, -1);

        mRightViewWidth = ta.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightViewWidth, -1);
        mLeftViewWidth = ta.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftViewWidth, -1);

        mRightOut = ta.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightOut, -1);
        mLeftOut = ta.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftOut, -1);

        // When the attribute is absent the default 20 is returned unconverted, so it counts as raw
        // pixels.
        mMinDragDistance = ta.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_swipeOffset, DEFAULT_DRAG_OFFSET);

        mDragHelper = ViewDragHelper.create(this, 1f, new DragHelperCallback());

        ta.recycle();
    }

    public SwipeLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDragHelper = ViewDragHelper.create(this, 1f, new DragHelperCallback());
    }

    private void accumulateDragDist(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDragDist = 0;
            return;
        }

        // Absolute deltas add up, so moving +15 then -10 gives 25 and jitter counts toward the
        // threshold; mPrevX comes from the previous intercepted event.
        float dragDiff = event.getX() - mPrevX;
        mDragDist += Math.abs(dragDiff);
    }

    private boolean canDrag(MotionEvent event) {
        // Strictly greater: with the default of 20, a summed travel of 20 px does not intercept
        // but 21 px does.
        return mDragDist > mMinDragDistance;
    }

    public void addOnSwipeOutListener(OnSwipeOutListener listener) {
        this.mOnSwipeOutListener = listener;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Each call advances the settle one step; reposting invalidation keeps this running every
        // frame until the helper reports it is done.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public boolean isDragLocked() {
        return mLockDrag;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mForegroundView = findViewById(mForegroundId);
        mRightView = findViewById(mRightViewId);
        mLeftView = findViewById(mLeftViewId);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isDragLocked()) {
            return super.onInterceptTouchEvent(event);
        }

        accumulateDragDist(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The helper must see the DOWN to record the initial pointer, or it cannot capture the
            // view when later moves arrive through onTouchEvent.
            mDragHelper.processTouchEvent(event);
        }

        mPrevX = event.getX();
        mPrevY = event.getY();

        // Returning true redirects the rest of the gesture to onTouchEvent, where the helper
        // performs the actual drag.
        return canDrag(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Both unset, only the threshold unset, or a threshold smaller than the reveal width all
        // fall back to half the foreground width; e.g. width 400, rightOut 100, rightViewWidth 150
        // gives 200.
        if (mRightOut == -1 && mRightViewWidth == -1) {
            mRightOut = mForegroundView.getWidth()/2;
        } else if (mRightOut != -1 && mRightViewWidth != -1) {
            mRightOut = mRightOut < mRightViewWidth ? mForegroundView.getWidth()/2 : mRightOut;
        } else if (mRightOut == -1) {
            mRightOut = mForegroundView.getWidth()/2;
        }

        if (mLeftOut == -1 && mLeftViewWidth == -1) {
            mLeftOut = mForegroundView.getWidth()/2;
        } else if (mLeftOut != -1 && mLeftViewWidth != -1) {
            mLeftOut = mLeftOut < mLeftViewWidth ? mForegroundView.getWidth()/2 : mLeftOut;
        } else if (mLeftOut == -1) {
            mLeftOut = mForegroundView.getWidth()/2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        mDragHelper.processTouchEvent(event);

        requestDisallowInterceptTouchEvent(mDisallowParentScroll);

        // Consuming every event keeps the gesture routed here so the helper receives the full
        // sequence.
        return true;
    }

    public void resetSwipePosition() {
        // smoothSlideViewTo returns true when movement remains; computeScroll then carries the
        // animation back to origin.
        if (mDragHelper.smoothSlideViewTo(mForegroundView, 0, 0)) {
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }
    }

    public void setLockDrag(boolean lockDrag) {
        mLockDrag = lockDrag;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
    }

    public interface OnSwipeOutListener {
        void onSwipeOut(int swipeDir);
    }

    public class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            int leftBound = child.getLeft() + dx;

            // Block dragging towards a side that has no view behind it
            if ((dx > 0 && mLeftView == null && left >= 0)
                    || (mRightView == null && left <= 0)) {
                return 0;
            }

            return leftBound;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            if (mOnSwipeOutListener != null) {
                // Only exact off-screen positions count, which the settle targets ±width in
                // onViewReleased reach.
                if (left == -changedView.getWidth() || left == (changedView.getWidth())) {
                    mOnSwipeOutListener.onSwipeOut(left == -changedView.getWidth() ? ON_SWIPE_RIGHT : ON_SWIPE_LEFT);
                }
            }
            // 50 px of offset in either direction is the point at which the parent is asked to
            // stop intercepting.
            mDisallowParentScroll = Math.abs(left) > 50;

            if (mRightView != null) {
                // At left 0 the right view is visible and the left view hidden; each view shows
                // only on its own side of origin.
                mRightView.setVisibility(left > 0 ? INVISIBLE : VISIBLE);
            }

            if (mLeftView != null) {
                mLeftView.setVisibility(left <= 0 ? INVISIBLE : VISIBLE);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int leftBound = releasedChild.getLeft();

            if (mLeftView != null && leftBound > 0) { // If left view is not null and direction is right
                if (mLeftViewWidth == -1) {
                    // With no reveal width set, release past half the child width goes fully off
                    // screen, otherwise it closes.
                    mDragHelper.settleCapturedViewAt(leftBound <= releasedChild.getWidth()/2 ? 0 : releasedChild.getWidth(), 0);
                } else if (leftBound <= mLeftOut) { // If leftBound has not exceeded left Out bounds
                    // Example: reveal width 120, leftOut 200, release at 80 opens to 120 because
                    // 80 exceeds 60; release at 250 skips this branch and goes to the full child
                    // width.
                    mDragHelper.settleCapturedViewAt(leftBound <= mLeftViewWidth/2 ? 0 : mLeftViewWidth, 0);
                } else {
                    mDragHelper.settleCapturedViewAt(releasedChild.getWidth(), 0);
                }
            } else if (mRightView != null && releasedChild.getLeft() < 0) { // If RightView is not null and direction is left
                if (mRightViewWidth == -1) {
                    mDragHelper.settleCapturedViewAt(leftBound <= -(releasedChild.getWidth()/2) ? -releasedChild.getWidth() : 0, 0);
                } else if (leftBound >= -mRightOut) {
                    // Mirror of the left side: reveal width 120, release at -70 opens to -120
                    // since -70 is at or below -60; release at -40 closes.
                    mDragHelper.settleCapturedViewAt(leftBound <= -(mRightViewWidth/2) ? -mRightViewWidth : 0, 0);
                } else {
                    mDragHelper.settleCapturedViewAt(-releasedChild.getWidth(), 0);
                }
            }

            // Invalidation triggers computeScroll, which drives the settle chosen above.
            invalidate();
        }

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            if (isDragLocked()) {
                return false;
            }
            // Only the foreground child can be dragged; the back views stay fixed.
            return child == mForegroundView;
        }
    }
}
