/*
 * Pins the header of the topmost visible item over a RecyclerView, as an adapter base whose
 * subclasses mark header positions through isStickyHeader. Attaching creates a
 * HeaderItemDecoration, which registers a touch listener on the list, and adds a data observer
 * that drops cached header holders on full or range-change notifications. On each draw pass the
 * decoration finds the header for the first visible child and binds it into a holder cached per
 * view type. It then measures that holder to the list width and draws it at the top, or pushed
 * upward when the next header reaches it. Touches above the drawn header's bottom edge are
 * intercepted and forwarded to the header view, and a GestureDetector turns taps into performClick
 * calls.
 */
package com.obnomex.uilib;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link androidx.recyclerview.widget.RecyclerView.Adapter} that draws the header of the topmost visible item pinned on top of the list
 *
 */
public abstract class StickyHeaderRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
	private static final String TAG = "StickyHeaderRecyclerViewAdapter";

	/**
	 * Keyed by view type, so one holder per type is reused for whichever header of that type is
	 * currently pinned.
	 */
	protected SparseArray<T> mStickyHeadersCache = new SparseArray<>();

	/**
	 * Together with the position below, this lets getHeaderViewForItem skip rebinding while the
	 * same header stays on top; null also stops touch interception.
	 */
	protected T mLastBoundStickyHeader;
	protected int mLastBoundStickyHeaderItemPosition;
	protected RecyclerView mRecyclerView;

    protected HeaderItemDecoration mHeaderItemDecoration;

    /**
     * Clearing the cache and the bound holder forces the next draw to recreate and rebind the
     * header; inserts, removals and moves are not overridden, so they do not clear it.
     */
    protected RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            mStickyHeadersCache.clear();
            mLastBoundStickyHeader = null;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }
    };

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

		// The decoration's constructor already adds its touch listener to this list, so detaching
		// has to remove both the decoration and that listener.
		mHeaderItemDecoration = new HeaderItemDecoration(recyclerView);
        mRecyclerView = recyclerView;

        recyclerView.addItemDecoration(mHeaderItemDecoration);

        registerDataObserver(mDataObserver);
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        recyclerView.removeItemDecoration(mHeaderItemDecoration);
        recyclerView.removeOnItemTouchListener(mHeaderItemDecoration.mTouchListener);
        mRecyclerView = null;
        mStickyHeadersCache.clear();
        mLastBoundStickyHeader = null;

        unregisterDataObserver(mDataObserver);
	}

    /**
     * Walks backward until a header is found, e.g. with headers at 0 and 5, item 7 checks 7, 6, 5
     * and returns 5; with no header at or before the item, or a negative input, it returns -1.
     */
    public int getHeaderPositionForItem(int itemPosition) {
		int headerPosition = -1;
		while (itemPosition >= 0) {
			if (this.isStickyHeader(itemPosition)) {
				headerPosition = itemPosition;
				break;
			}
			itemPosition -= 1;
		}
		return headerPosition;
	}

    public abstract boolean isStickyHeader(int position);

    private void registerDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        try {
            registerAdapterDataObserver(observer);
        } catch (Throwable ignore) { }
    }

    private void unregisterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        try {
            unregisterAdapterDataObserver(observer);
        } catch (Throwable ignore) { }
    }

    public class HeaderItemDecoration extends RecyclerView.ItemDecoration {

		private int mStickyHeaderHeight;
		/**
		 * Y limit for routing touches to the pinned header: reset to -1 each draw, set to the
		 * measured height by fixLayoutSize and to the next header's top by moveHeader.
		 */
		private int mLastStickyHeaderBottom;
        private final TapDetector mTapDetector = new TapDetector();
        private final GestureDetector mGestureDetector;
        private RecyclerView.OnItemTouchListener mTouchListener;

		public HeaderItemDecoration(RecyclerView recyclerView) {
            super();

			recyclerView.addOnItemTouchListener(mTouchListener = new RecyclerView.OnItemTouchListener() {
                @Override
				public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
					// With the reset value -1 no touch at a non-negative y is intercepted, so
					// drawing that returned early leaves the list receiving its own touches.
					return e.getY() <= mLastStickyHeaderBottom
                                && mLastBoundStickyHeader != null;
				}

				@Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
				
				@Override public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
					if(mLastBoundStickyHeader != null) {
						View view = mLastBoundStickyHeader.itemView;
						// If the chosen child does not consume the event, the header root is used
						// instead, and the view that accepts the later dispatch becomes the tap
						// target and feeds the gesture detector.
						view = getChildViewForEvent(view, event);
						if(!view.dispatchTouchEvent(event)) {
							//do again on rootview if propagation failed
							view = mLastBoundStickyHeader.itemView;
						}
						if(view.dispatchTouchEvent(event)) {
                            mTapDetector.setTargetView(view);
                            mGestureDetector.onTouchEvent(event);
							view.postInvalidate();
							mRecyclerView.postInvalidate();
						}
					}


                    // Runs whether or not a header was bound, so the list is redrawn once the
                    // gesture ends.
                    if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {

                        //trigger redraw delayed
                        mRecyclerView.postInvalidateDelayed(300);
                    }

				}
			});

            // Assigned after the listener is registered; the listener only reads it when a touch
            // arrives.
            mGestureDetector = new GestureDetector(recyclerView.getContext(), mTapDetector);
		}

        /**
         * Checks only direct children, and the first clickable one in child order whose visible
         * rect contains the point wins; otherwise the given view is returned.
         */
        private View getChildViewForEvent(View child, MotionEvent event) {
			if(child instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) child;
				for(int i = 0; i < group.getChildCount(); i++) {
					View view = group.getChildAt(i);
					if(view.isClickable()) {
						Rect rect = new Rect();
						view.getGlobalVisibleRect(rect);
						if(event.getX() >= rect.left && event.getX() <= rect.right && event.getY() >= rect.top && event.getY() <= rect.bottom) {
							return view;
						}
					}
				}
			}
			return child;
		}

		@Override
		public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

			super.onDrawOver(c, parent, state);
			// Reset before any early return so a draw pass with no header leaves no stale touch
			// area.
			mLastStickyHeaderBottom = -1;

			View topChild = parent.getChildAt(0);
			if (topChild == null) {
				return;
			}

			int topChildPosition = parent.getChildAdapterPosition(topChild);
			if (topChildPosition == RecyclerView.NO_POSITION) {
				return;
			}

			View excitingStickyHeader = getHeaderViewForItem(topChildPosition, parent);
			if (excitingStickyHeader == null) {
				return;
			}

			// The cached header is never laid out by the RecyclerView, so it must be measured here
			// before getBottom is meaningful; its bottom then equals its measured height.
			fixLayoutSize(parent, excitingStickyHeader);

			int contactPoint = excitingStickyHeader.getBottom();

			// A child touches the contact point when its top is at or above it and its bottom is
			// below it; if there is none, the header is drawn unmoved.
			View childInContact = getChildInContact(parent, contactPoint);
			if (childInContact == null) {
				drawHeader(c, excitingStickyHeader);
				return;
			}

			View stickyHeaderInContact = getStickyHeaderInContact(parent, contactPoint);
			int childInContactPosition = parent.getChildAdapterPosition(stickyHeaderInContact);
			// Only a following header pushes the pinned one, e.g. height 48 and next header top 30
			// give a shift of -18.
			if (childInContactPosition >= 0 && isStickyHeader(childInContactPosition)) {
				moveHeader(c, excitingStickyHeader, stickyHeaderInContact);
				return;
			}

			drawHeader(c, excitingStickyHeader);
		}

		private View getHeaderViewForItem(int itemPosition, RecyclerView parent) {
			int headerPosition = getHeaderPositionForItem(itemPosition);
			if (headerPosition < 0) {
				return null;
			}

            StickyHeaderRecyclerViewAdapter<T> adapter = StickyHeaderRecyclerViewAdapter.this;
			if (adapter.mLastBoundStickyHeader == null || adapter.mLastBoundStickyHeaderItemPosition != headerPosition) {
				int headerType = adapter.getItemViewType(headerPosition);
				T holder = mStickyHeadersCache.get(headerType);
				if (holder == null) {
					// Created with the list as parent but never added to it; its itemView lives
					// off-list and is drawn by hand.
					holder = adapter.onCreateViewHolder(adapter.mRecyclerView, headerType);
					mStickyHeadersCache.put(headerType, holder);
				}

                // Uses the regular bind path, so the pinned header shows the same content as that
                // row in the list.
                StickyHeaderRecyclerViewAdapter.this.onBindViewHolder(holder, headerPosition);
                adapter.mLastBoundStickyHeader = holder;
                adapter.mLastBoundStickyHeaderItemPosition = headerPosition;
			}

			return adapter.mLastBoundStickyHeader.itemView;
		}

		/**
		 * Returns the sticky header child whose top lies between 0 and the contact point, or {@code null}.
		 */
		private View getStickyHeaderInContact(RecyclerView parent, int contactPoint){
			View stickyHeaderView = null;
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				if (child.getTop() < 0 || child.getTop() > contactPoint) {
					// Child is outside the sticky header region
					continue;
				}

				int adapterPosition = parent.getChildAdapterPosition(child);
				if (adapterPosition < 0) {
					continue;
				}

				if (isStickyHeader(adapterPosition)) {
					// Replaces the stored candidate only when the new child ends above the stored
					// child's top.
					if(stickyHeaderView == null || stickyHeaderView.getTop() > child.getBottom()) {
                        stickyHeaderView = child;
                    }
				}
			}
			return stickyHeaderView;
		}

		/**
		 * Returns the first child in layout order that spans the contact point.
		 */
		private View getChildInContact(RecyclerView parent, int contactPoint) {
			View childInContact = null;
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
					//child is in contact with sticky header at contact point
					childInContact = child;
					break;
				}
			}
			return childInContact;
		}

		/**
		 * Properly measures and layouts the top sticky header.
		 * @param parent ViewGroup: RecyclerView in this case.
		 */
		private void fixLayoutSize(ViewGroup parent, View view) {

			// Specs for parent (RecyclerView)
			int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
			// An unspecified height lets the header take its own height, while the width follows
			// the list width minus its horizontal padding.
			int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

			// Specs for children (headers)
			int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
			int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

			view.measure(childWidthSpec, childHeightSpec);
			mLastStickyHeaderBottom = mStickyHeaderHeight = view.getMeasuredHeight();
			// Laid out at the origin, ignoring the list's padding, which matches drawHeader
			// drawing at canvas 0,0.
			view.layout(0, 0, view.getMeasuredWidth(), mStickyHeaderHeight);
		}

		private void drawHeader(Canvas c, View header){
			// save and restore keep canvas changes from leaking into other decorations.
			c.save();
			c.translate(0, 0);
			header.draw(c);
			c.restore();
		}

		private void moveHeader(Canvas c, View currentHeader, View nextHeader) {

			c.save();

			int nextHeaderTop = nextHeader.getTop();
			// Shifts the header so its bottom meets the next header's top, e.g. top 30 and height
			// 48 give -18, leaving the header visible from -18 to 30.
			int translationY = nextHeaderTop - currentHeader.getHeight();
			mLastStickyHeaderBottom = nextHeaderTop;
			c.translate(0, translationY);
			currentHeader.draw(c);
			c.restore();
		}

		private class TapDetector extends GestureDetector.SimpleOnGestureListener {
            private View targetView;

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (event.getY() <= mLastStickyHeaderBottom && targetView != null) {
                    mRecyclerView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    targetView.performClick();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Double taps are reported handled without a click.
                return true;
            }

            /**
             * Set on each dispatch the header accepts, so a tap clicks the view from the most
             * recent accepted event.
             */
            public void setTargetView(View targetView) {
                this.targetView = targetView;
            }
        }
	}
}
