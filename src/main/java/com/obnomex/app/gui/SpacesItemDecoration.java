/*
 * Gives every item the same offsets: the horizontal value on the left and right and the vertical
 * value on the top and bottom. Neighbours are therefore separated by twice each value, e.g. spaceH
 * 8 gives 16 px between columns. Both values are pixel offsets applied as passed.
 */
package com.obnomex.app.gui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpaceH;
    private int mSpaceV;

    public SpacesItemDecoration(int spaceH, int spaceV) {
        this.mSpaceH = spaceH;
        this.mSpaceV = spaceV;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = outRect.top = mSpaceV;
        outRect.right = outRect.left = mSpaceH;
    }
}
