/*
 * Gives subclasses typed access to their host activity and to the nearest navigation container
 * above them in the fragment tree.
 */
package com.obnomex.app.gui;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.core.P4PBaseFragment;

/**
 * Base of the app's fragments that live in a BaseActivity, usually inside a NavigationFragment.
 */
public abstract class BaseFragment extends P4PBaseFragment {

    /**
     * Null when detached; throws ClassCastException if the host is not a BaseActivity.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * The nearest parent fragment that is a NavigationFragment, or null if there is none.
     */
    public NavigationFragment getNavigationFragment() {
        Fragment parent = getParentFragment();
        // Walks the whole parent chain, so a NavigationFragment several levels up is found; a
        // fragment added straight to the activity gets null.
        while (parent != null) {
            if (parent instanceof NavigationFragment) {
                return (NavigationFragment) parent;
            }
            parent = parent.getParentFragment();
        }
        return null;
    }
}
