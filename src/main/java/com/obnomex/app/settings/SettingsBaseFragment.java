/*
 * Base class for settings screens: each subclass supplies a title, and on every resume the
 * navigation fragment's back button is refreshed.
 */
package com.obnomex.app.settings;

import com.obnomex.app.gui.BaseFragment;
import com.obnomex.app.gui.NavigationFragment;

public abstract class SettingsBaseFragment extends BaseFragment {

    public abstract String getTitle();

    @Override
    public void onResume() {
        super.onResume();
        NavigationFragment nav = getNavigationFragment();
        if (nav != null) nav.updateBackButton();
    }
}
