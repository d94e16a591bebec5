/*
 * Gives the issue grids typed access to their host activity and to the navigation fragment that
 * contains them.
 */
package com.obnomex.app.gui;

import androidx.fragment.app.Fragment;

import com.obnomex.app.MainActivity;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;

/**
 * Base of the issue grids (kiosk and library) shown in MainActivity.
 */
public abstract class BaseIssueFragment extends P4PBaseMyIssuesFragment {

    /**
     * Null when detached; throws ClassCastException if the host is not a MainActivity.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * The nearest parent fragment that is a NavigationFragment, or null if there is none.
     */
    public NavigationFragment getNavigationFragment() {
        Fragment parent = getParentFragment();
        // Climbs one level per pass, so a grid nested several fragments deep still finds it. The
        // loop ends at the top-level fragment, whose parent is null.
        while (parent != null) {
            if (parent instanceof NavigationFragment) {
                return (NavigationFragment) parent;
            }
            parent = parent.getParentFragment();
        }
        return null;
    }
}
