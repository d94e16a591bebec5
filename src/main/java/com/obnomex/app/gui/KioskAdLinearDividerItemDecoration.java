/*
 * Spreads a row of RecyclerView items evenly across the parent's width. Every item except the one
 * at adapter position 0 gets a left offset equal to the leftover width divided by the number of
 * gaps.
 */
package com.obnomex.app.gui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class KioskAdLinearDividerItemDecoration extends RecyclerView.ItemDecoration {


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);
        int spacing = 0;

        // With fewer than two items there are no gaps, so the spacing stays 0.
        if (parent.getAdapter().getItemCount() >= 2) { // Calculate spaces only for more than one items

            int parentWidth = parent.getMeasuredWidth();
            int padding = parent.getPaddingLeft() + parent.getPaddingRight();
            int itemsWidth = 0;
            int previousWidth = 0;

            for (int i = 0; i < parent.getAdapter().getItemCount(); i++) {
                int width;
                View child;
                // Children are fetched by child index, and any missing child falls back to the
                // view being decorated.
                child = parent.getLayoutManager().getChildAt(i);
                if (child == null) {
                    child = view;
                }
                width = child.getMeasuredWidth();

                // A child not yet measured (width 0) counts as the first non-zero width seen; if
                // none has been seen yet, it adds 0.
                if (width != 0) { // if correct width
                    if (previousWidth == 0) {
                        previousWidth = width;
                    }
                } else {
                    width = previousWidth;
                }

                itemsWidth += width;
            }

            // For example, parent 1080 px, padding 40 and three items of 300 px give (1080 - 40 -
            // 900) / 2 = 70.
            spacing = (parentWidth - padding - itemsWidth) / (parent.getAdapter().getItemCount() - 1);

            // If the items overflow, or no width could be measured, no spacing is added.
            if (spacing < 0 || itemsWidth == 0) {
                spacing = 0;
            }

        }

        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(spacing, 0, 0, 0);
        }
    }
}
