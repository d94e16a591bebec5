/*
 * A LinearLayoutManager whose smooth scrolling brings the target item's center to the center of
 * the RecyclerView instead of aligning one of its edges. Each call to smoothScrollToPosition
 * builds a new centering scroller and hands it to the base manager. Predictive item animations are
 * turned off.
 */
package com.obnomex.pdf.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenteredLinearLayoutManager extends LinearLayoutManager {

	public CenteredLinearLayoutManager(Context context) {
		super(context);
	}

	public CenteredLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	public CenteredLinearLayoutManager(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private static class CenterSmoothScroller extends LinearSmoothScroller {

		CenterSmoothScroller(Context context) { super(context); }

		/**
		 * Scrolls so that the center of the view meets the center of the box.
		 */
		@Override
		public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
			// The result is the box center minus the view center. For example, box 0..1000 and
			// view 1200..1400 give 500 - 1300 = -800, which moves the view 800 pixels toward the
			// start so its center lands at 500. snapPreference is ignored, so the view is centered
			// whether it starts before, inside or after the box.
			return (boxStart + (boxEnd - boxStart)/2) - (viewStart + (viewEnd - viewStart)/2);
		}
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		RecyclerView.SmoothScroller smoothScroller = new
				CenterSmoothScroller(recyclerView.getContext());

		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}

}
