/*
 * Navigation container for the full-screen search. Its root is a search fragment built by the TMGS
 * fragment factory, and TMGS is initialised first if needed. The top bar changes height and
 * buttons depending on whether a settings screen or the search is on top, and arguments given to
 * this fragment are handed on to the root search fragment.
 */
package com.obnomex.app.pdfreader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.settings.SettingsBaseFragment;
import com.obnomex.p4p.tmgs.TMGSManager;

/**
 * Navigation Fragment für die Suche in Fullscreen.
 */
public class SearchNavigationFragment extends NavigationFragment {

    private View mNavigationBar;

    @Override
    public int getNaviationContainerId() {
        // Child fragments pushed on this navigation stack are placed in this container.
        return R.id.navigation_settings_container;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public Fragment getBaseFragment() {
        // TMGS is initialised lazily, so the search can open before anything else has set it up.
        if(TMGSManager.get() == null){
            FAZApp.get().initTmgs();
        }

        Fragment rootSearchFragment = TMGSManager.get().getAppCallback().getFragmentFactory().createSearchFragment();

        // Copying the arguments passes the launching intent's extras on to the search screen.
        if (getArguments() != null) {
            rootSearchFragment.setArguments(getArguments());
        }


        return rootSearchFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The buttons, logo and title are inherited fields that the base navigation logic reads,
        // so all of them must be bound here.
        View rootView = inflater.inflate(R.layout.fragment_settings_navigation, container, false);

        mNavigationBar = rootView.findViewById(R.id.search_navigation_top_bar);

        mBackButton = rootView.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);

        mCloseButton = rootView.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(this);

        mProfileButton = rootView.findViewById(R.id.settings_button);
        mProfileButton.setOnClickListener(this);

        mLogo = rootView.findViewById(R.id.navigation_header_logo);

        mTitleView = (TextView) rootView.findViewById(R.id.navigation_header_title);

        return rootView;
    }

    @Override
    public void updateBackButton() {
        super.updateBackButton();

        // The back button is forced visible whatever the base class decided, since this screen is
        // closed through it.
        mBackButton.setVisibility(View.VISIBLE);

        Fragment currentFragment = getCurrentFragment();

        ViewGroup.LayoutParams topBarLayoutParams = mNavigationBar.getLayoutParams();

        // Settings screens get the small bar and hide the profile button; close is shown only when
        // the stack has no back step left.
        if (currentFragment instanceof SettingsBaseFragment) {

            topBarLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.small_top_bar_height);

            if (!canHandleBackPressed()) {
                mCloseButton.setVisibility(View.VISIBLE);
            } else {
                mCloseButton.setVisibility(View.INVISIBLE);
            }

            mProfileButton.setVisibility(View.INVISIBLE);

        } else {
            // The search screen gets the full-height bar with logo and profile button, and the
            // back button text is cleared.
            topBarLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.top_bar_height);

            mCloseButton.setVisibility(View.INVISIBLE);
            mProfileButton.setVisibility(View.VISIBLE);
            mLogo.setVisibility(View.VISIBLE);

            if (mBackButton instanceof Button) {
                ((Button) mBackButton).setText("");
            }
        }


        // The height was changed on the existing params object, so they are set again for the new
        // height to take effect.
        mNavigationBar.setLayoutParams(topBarLayoutParams);

    }

    @Override
    public boolean supportsBackToKiosk() {
        return false;
    }

    @Override
    public void setArguments(@Nullable Bundle arguments) {
        super.setArguments(arguments);

        // Before the root fragment exists, only this fragment keeps the arguments, and
        // getBaseFragment copies them later.
        if (getRootFragment() != null) {
            getRootFragment().setArguments(arguments);
        }

    }
}
