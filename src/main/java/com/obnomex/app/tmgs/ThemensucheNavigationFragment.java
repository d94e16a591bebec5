/*
 * Navigation container for the topic search screen. It asks the TMGS fragment factory for the
 * topic-monitor fragment and falls back to a new FAZTMGSTopicMonitorFragment if that fails. It
 * supplies its own container id and a title from resources, and it inflates its own header layout
 * into the base-class fields.
 */
package com.obnomex.app.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.R;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.p4p.tmgs.TMGSManager;

public class ThemensucheNavigationFragment extends NavigationFragment {

    @Override
    public Fragment getBaseFragment() {
        // Any failure, including a missing manager, callback or factory, is swallowed, and the
        // local fragment class is used instead.
        try {
            return TMGSManager.get().getAppCallback().getFragmentFactory().createTopicMonitorFragment();
        } catch (Throwable ignore) {}
        return new FAZTMGSTopicMonitorFragment();
    }

    @Override
    public int getNaviationContainerId() {
        return R.id.navigation_themensuche_container;
    }

    @Override
    public String getTitle() {
        // The title comes from string resources, so it can only be read while the fragment is
        // attached.
        return getString(R.string.themensuche);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View retValue;

        // The layout is inflated without attaching it. The back and settings buttons route clicks
        // to this fragment, and each id must exist in the layout because the lookups are not
        // null-checked.
        retValue = inflater.inflate(R.layout.fragment_navigation_themensuche, container, false);
        mBackButton = retValue.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        mProfileButton = retValue.findViewById(R.id.settings_button);
        mProfileButton.setOnClickListener(this);
        mLogo = retValue.findViewById(R.id.navigation_header_logo);
        mTitleView = retValue.findViewById(R.id.navigation_header_title);
        return retValue;
    }

}
