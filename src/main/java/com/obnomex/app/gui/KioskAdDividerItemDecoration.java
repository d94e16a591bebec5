package com.obnomex.app.gui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class KioskAdDividerItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Add space between evenly the items (elements):
        int spaceSize = (parent.getAdapter().getItemCount() >= 2 ? calculateSpace(parent, view) : 0);

        if (parent.getChildAdapterPosition(view) == 0) {
            // First item gets no offset...
            outRect.set(0, 0, 0, 0);
        }
        else {
            // Only a left offset is set, and the first item gets none, so gaps fall only between
            // items.
            outRect.set(spaceSize, 0, 0, 0);
        }
    }

    private int calculateSpace(RecyclerView parent, View view) {
        // Total width of all items and the spacings between them...
        int spaceForSpacing = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int summedItemsWidth = 0;
        int maxItemsWidth = 0;

        for (int i = 0; i < parent.getAdapter().getItemCount(); i++) {
            // getChildAt indexes the currently attached children, not adapter positions; it
            // returns null once i passes the attached count, and then the view being offset stands
            // in for that item.
            View curView = parent.getLayoutManager().getChildAt(i);
            if (curView == null) {
                curView = view;
            }

            int curSpaceForSpacing = curView.getMeasuredWidth();
            // A width of 0 means the view is unmeasured. It borrows the first nonzero width seen,
            // which adds 0 if no earlier item was measured.
            if (curSpaceForSpacing == 0) {
                // Not measured yet: use the width of the first measured item...
                curSpaceForSpacing = maxItemsWidth;
            }
            else if (maxItemsWidth == 0) {
                maxItemsWidth = curSpaceForSpacing;
            }

            summedItemsWidth += curSpaceForSpacing;
        }

        // Calculate max spacing size based on total space for spacing and items width...
        int spaceResult = parent.getAdapter().getItemCount() > 1
                ? (spaceForSpacing - summedItemsWidth) / (parent.getAdapter().getItemCount() - 1)
                : 0;
        // For example, a 1000px content width with three 200px items gives (1000 - 600) / 2 = 200.
        // Overflowing items or no known widths give no gap.
        return (spaceResult < 0 || summedItemsWidth == 0 ? 0 : spaceResult);
    }
}
