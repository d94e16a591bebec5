/*
 * Hosts the settings navigation stack: a header with back, close and profile buttons over a
 * container whose base page is SettingsRootFragment. onResume can jump straight to a subpage named
 * by the ARG_SHOW_SUBPAGE_TYPE argument, then removes that argument so later resumes do not push
 * it again. setArguments hands the same bundle to the root fragment when one exists.
 * updateBackButton sets the header for settings pages before the base class applies its own rules.
 */
package com.obnomex.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.R;
import com.obnomex.app.gui.NavigationFragment;

public class SettingsNavigationFragment extends NavigationFragment implements View.OnClickListener {

    /**
     * Values are matched ignoring case against "ausgabenverwaltung", "ausgabenformat" and "code";
     * other values open no subpage.
     */
    public static final String ARG_SHOW_SUBPAGE_TYPE = "argShowSubpageType";

    @Override	public Fragment getBaseFragment() {
        return new SettingsRootFragment();
    }
    @Override	public int getNaviationContainerId() {
        return R.id.navigation_settings_container;
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings);
    }
    
    @Override
    public void onClick(View v) {
    	if(v==mCloseButton) {
    		getBaseActivity().goToPreviousFragment();
    	}
    	else if(v==mBackButton) {
    		getActivity().onBackPressed();
    	}
    	else if(v==mProfileButton) {
    		popToRootFragment(true);
    	}
    }
    
    @Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_navigation, container, false);
		
        mBackButton = v.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        
        mCloseButton = v.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(this);
            
    	mProfileButton = v.findViewById(R.id.settings_button);
		mProfileButton.setOnClickListener(this);
		
		mLogo = v.findViewById(R.id.navigation_header_logo);
		mTitleView = (TextView)v.findViewById(R.id.navigation_header_title);
		
        return v;
    }

	@Override
	public void onResume() {
		super.onResume();

		// The subpage is pushed on top of the root fragment, and the key is removed even when the
		// value matched nothing.
		if (getArguments() != null) {
			String type = getArguments().getString(ARG_SHOW_SUBPAGE_TYPE);
			if (type != null) {
				if (type.equalsIgnoreCase("ausgabenverwaltung")) {
					Fragment f = new SettingsIssueDownloadFragment();
					pushFragment(f, getRootFragment(), false);
				}
				else if (type.equalsIgnoreCase("ausgabenformat")) {
					Fragment f = new SettingsIssueTypeFragment();
					pushFragment(f, getRootFragment(), false);
				}
				else if (type.equalsIgnoreCase("code")) {
					Fragment f = new SettingsGutscheinFragment();
					pushFragment(f, getRootFragment(), false);
				}
			}
			getArguments().remove(ARG_SHOW_SUBPAGE_TYPE);
		}
	}

	@Override
	public void setArguments(@Nullable Bundle args) {
		super.setArguments(args);

		// The root fragment may not exist yet; in that case only this fragment keeps the
		// arguments.
		if (getRootFragment() != null) {
			getRootFragment().setArguments(args);
		}
	}

	@Override public boolean supportsBackToKiosk() {
		return false;
	}

	@Override
	public void updateBackButton() {
		if(getCurrentFragment() instanceof SettingsBaseFragment) {
			if(!canHandleBackPressed()) {
				mCloseButton.setVisibility(View.VISIBLE);
			} else {
				mCloseButton.setVisibility(View.INVISIBLE);
			}
			mProfileButton.setVisibility(View.INVISIBLE);
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(getString(R.string.settings));
		} else {
			mCloseButton.setVisibility(View.INVISIBLE);
		}
		
		super.updateBackButton();
	}
}
