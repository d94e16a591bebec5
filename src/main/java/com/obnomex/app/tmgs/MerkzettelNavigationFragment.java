/*
 * Navigation container for the bookmarks screen. Its base fragment comes from the TMGS fragment
 * factory, and TMGS is initialized on demand if it is not set up yet. It supplies its own
 * container id and the fixed title "Merkzettel". It inflates its own header layout and stores the
 * header views in the base-class fields.
 */
package com.obnomex.app.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.p4p.tmgs.TMGSManager;

public class MerkzettelNavigationFragment extends NavigationFragment {

    @Override
    public Fragment getBaseFragment() {
        // If no TMGSManager exists yet, initTmgs is called, and the manager is fetched again
        // before the factory is used.
        if (TMGSManager.get() == null) {
            FAZApp.get().initTmgs();
        }
        return TMGSManager.get().getAppCallback().getFragmentFactory().createBookmarksFragment();

    }

    @Override
    public int getNaviationContainerId() {
        return R.id.navigation_merkzettel_container;
    }

    @Override
    public String getTitle() {
        return "Merkzettel";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View retValue;

        // The layout is inflated without attaching it to the container. Both buttons send clicks
        // to this fragment, and the layout must contain every id looked up here, since none of the
        // lookups is null-checked.
        retValue = inflater.inflate(R.layout.fragment_navigation_merkzettel, container, false);
        mBackButton = retValue.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        mProfileButton = retValue.findViewById(R.id.settings_button);
        mProfileButton.setOnClickListener(this);
        mLogo = retValue.findViewById(R.id.navigation_header_logo);
        mTitleView = retValue.findViewById(R.id.navigation_header_title);
        return retValue;
    }

}
