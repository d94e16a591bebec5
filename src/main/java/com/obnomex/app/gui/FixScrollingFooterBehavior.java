/*
 * A CoordinatorLayout behavior that adds a padding step on top of the standard scrolling-view
 * behavior. On each dependency change it first lets the superclass position the child, then
 * recomputes the required bottom padding from the cached app bar. It applies the padding and
 * requests a layout only when the value differs from the child's current padding.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Binds the child's bottom padding directly to the AppBarLayout's total scroll range + Y,
 * which makes it work for partially collapsed AppBarLayouts as well.
 */
public class FixScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {

    public FixScrollingFooterBehavior() {
        super();
    }

    /**
     * This constructor lets the behavior be created from a layout attribute in XML.
     */
    public FixScrollingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cached from the first onDependentViewChanged call and reused on every later call.
     */
    private AppBarLayout appBarLayout;

    /**
     * For example, a scroll range of 200 with top -50 (partly collapsed) gives 150, and a fully
     * collapsed bar at top -200 gives 0.
     */
    private int calculateBottomPadding(AppBarLayout appBarLayout2) {
        return appBarLayout2.getTotalScrollRange() + appBarLayout2.getTop();
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        // should be the AppBarLayout
        if (appBarLayout == null) {
            appBarLayout = (AppBarLayout) dependency;
        }

        boolean returnValue = super.onDependentViewChanged(parent, child, dependency);

        int bottomPadding = calculateBottomPadding(appBarLayout);
        // Comparing first avoids calling requestLayout on every scroll step when the padding is
        // already right.
        boolean paddingChanged = (bottomPadding != child.getPaddingBottom());

        if (paddingChanged) {
            child.setPadding(child.getPaddingLeft(),
                    child.getPaddingTop(),
                    child.getPaddingRight(),
                    bottomPadding);
            child.requestLayout();
        }

        // Returns true if either the superclass moved the child or the padding changed, so
        // CoordinatorLayout knows the child was altered.
        return paddingChanged || returnValue;
    }
}
