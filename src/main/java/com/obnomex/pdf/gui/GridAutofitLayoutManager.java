/*
 * A GridLayoutManager that derives its span count from a column width, starting from a span count
 * of 1. A width passed in code that is not positive falls back to 48dp, while a width read from
 * XML is stored only if it is positive. On the next layout with a non-zero size, onLayoutChildren
 * divides the usable width (vertical) or height (horizontal) by the column width, sets the span
 * count and clears the changed flag. setColumnWidth and onConfigurationChanged raise the flag
 * again, so the next layout recomputes.
 */
package com.obnomex.pdf.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;

/**
 * a {@link GridLayoutManager} that sets the column count of a {@link RecyclerView}
 * automatically based on the column width specified.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

	private int mColumnWidth = 0;

	/**
	 * Starts true so that the first layout with a real size computes the span count.
	 */
	private boolean mColumnWidthChanged = true;

	public GridAutofitLayoutManager(Context context, int columnWidth) {
		/* Initially set spanCount to 1, will be changed automatically later. */
		super(context, 1);
		columnWidth = checkedColumnWidth(context, columnWidth);
		setColumnWidth(columnWidth);
	}

	public GridAutofitLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout) {
		/* Initially set spanCount to 1, will be changed automatically later. */
		super(context, 1, orientation, reverseLayout);
		columnWidth = checkedColumnWidth(context, columnWidth);
		setColumnWidth(columnWidth);
	}

	public GridAutofitLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Default parameters, will be modified later anyway.
		getProperties(context, attrs, defStyleAttr, defStyleRes);
		setSpanCount(1);

		int columnWidth;
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RecyclerView, defStyleAttr, defStyleRes);
		// This path skips checkedColumnWidth, so a missing attribute reads 0. setColumnWidth
		// ignores that value, mColumnWidth stays 0, and onLayoutChildren never recomputes, which
		// leaves the span count at 1.
		columnWidth = array.getDimensionPixelSize(R.styleable.RecyclerView_columnWidth, 0);
		array.recycle();
		setColumnWidth(columnWidth);
	}

	private int checkedColumnWidth(Context context, int columnWidth) {
		if (columnWidth <= 0) {
			/*
			 * Default value is 48dp.
			 */
			columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources()
					.getDisplayMetrics());
		}
		return columnWidth;
	}

	/**
	 * Marks the width as changed and requests a layout, so the span count is recomputed against
	 * the new size on the next pass.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		mColumnWidthChanged = true;
		requestLayout();
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

		int width = getWidth();
		int height = getHeight();
		// While width or height is still 0 the flag stays set, so the count is not computed
		// against an unmeasured view.
		if (mColumnWidthChanged && mColumnWidth > 0 && width > 0 && height > 0) {
			int totalSpace;
			if (getOrientation() == RecyclerView.VERTICAL) {
				totalSpace = width - getPaddingRight() - getPaddingLeft();
			} else {
				totalSpace = height - getPaddingTop() - getPaddingBottom();
			}
			// For example, 1080 px wide with 16 px padding on each side and 144 px columns gives
			// 1048 / 144 = 7 spans. Space narrower than one column still yields 1.
			int spanCount = Math.max(1, totalSpace / mColumnWidth);
			setSpanCount(spanCount);
			mColumnWidthChanged = false;
		}
		super.onLayoutChildren(recycler, state);
	}

	public void setColumnWidth(int newColumnWidth) {
		// Non-positive or unchanged widths are ignored, so a repeated call does not force a
		// recount.
		if (newColumnWidth > 0 && newColumnWidth != mColumnWidth) {
			mColumnWidth = newColumnWidth;
			mColumnWidthChanged = true;
		}
	}
}
