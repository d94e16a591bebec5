/*
 * Navigation container whose base is one lazily created ThemeSucheFragment. Arguments of this host
 * are copied to that base fragment each time it is requested and forwarded to the root fragment
 * when set later, so a screen type passed in reaches the tab fragment. The header's back and
 * profile buttons use this fragment as click listener, and each resume shows the search title.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.p4p.tmgs.TMGSManager;

/**
 * Navigation host whose base is the ThemeSucheFragment with its search, topics and authors tabs.
 * It offers no back-to-kiosk.
 */
public class ThemeSucheNavigationFragment extends NavigationFragment {

    //region Members

    private Fragment mBaseFragment = null;

    //endregion

    //region Getters

    @Override
    public boolean supportsBackToKiosk() {
        return false;
    }

    @Override
    public Fragment getBaseFragment() {
        // Created once and reused; the current arguments are reapplied on every call.
        if(mBaseFragment == null) {
            mBaseFragment = new ThemeSucheFragment();
        }

        if(getArguments() != null) {
            mBaseFragment.setArguments(getArguments());
        }

        return mBaseFragment;
    }

    @Override
    public int getNaviationContainerId() {
        return R.id.navigation_themensuche_container;
    }

    @Override
    public String getTitle() {
        return getString(R.string.themensuche);
    }

    //endregion

    //region Fragment Lifecycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_themesuche, container, false);

        mBackButton = v.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);

        mProfileButton = v.findViewById(R.id.settings_button);
        mProfileButton.setOnClickListener(this);

        mLogo = v.findViewById(R.id.navigation_header_logo);

        mTitleView = (TextView) v.findViewById(R.id.navigation_header_title);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is made visible and reset on every resume.
        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(getString(R.string.themensuche));
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        // Forwarded only when a root fragment exists; otherwise the arguments reach the base
        // fragment through getBaseFragment.
        if(getRootFragment() != null) {
            getRootFragment().setArguments(args);
        }
    }

    //endregion

}
