/*
 * Controls whether the user can drag an AppBarLayout by hand. obtain installs a
 * FixAppBarLayoutBehavior with this object as its drag callback, so canDrag follows
 * mScrollingLocked, and dragging starts locked.
 */
package com.obnomex.uilib;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarLayoutScrollLock extends AppBarLayout.Behavior.DragCallback {
    protected AppBarLayout mAppBar;
    protected boolean mScrollingLocked = true;

    @Override
    public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
        return !mScrollingLocked;
    }

    public static AppBarLayoutScrollLock obtain( AppBarLayout app_bar ){
        try {
            if (app_bar != null && app_bar.getLayoutParams() != null) {
                AppBarLayoutScrollLock locker = new AppBarLayoutScrollLock(app_bar);

                // The cast throws if the bar's parent is not a CoordinatorLayout. The catch then
                // makes obtain return null.
                CoordinatorLayout.LayoutParams cl_params = (CoordinatorLayout.LayoutParams) app_bar.getLayoutParams();

                AppBarLayout.Behavior b = new FixAppBarLayoutBehavior();
                b.setDragCallback(locker);
                cl_params.setBehavior(b);

                return locker;
            } else return null;
        }catch ( Throwable t ){
            t.printStackTrace();
        }

        return null;
    }

    public boolean isScrollingLocked() {
        return mScrollingLocked;
    }

    public AppBarLayoutScrollLock(AppBarLayout bar) {

        mAppBar = bar;
    }

    /**
     * The lock only blocks dragging the bar itself. setExpanded expands or collapses the bar
     * whatever the lock state.
     */
    public void lockScrolling( boolean lock, boolean expandToolbar ){
        mScrollingLocked = lock;
        mAppBar.setExpanded(expandToolbar);
    }
}
