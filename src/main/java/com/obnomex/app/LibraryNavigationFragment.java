/*
 * Navigation container for the library screen: it hosts a lazily created LibraryFragment as its
 * base, titles the header with the library string and disables going back to the kiosk. Any
 * arguments set on this fragment are passed on to the base fragment and, once it exists, to the
 * root fragment.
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

public class LibraryNavigationFragment extends NavigationFragment
{
	/**
	 * Created on first request and reused afterwards, so the base is always the same
	 * LibraryFragment instance.
	 */
	private Fragment mBaseFragment = null;

	@Override
	public int getNaviationContainerId() {
		return R.id.navigation_library_container;
	}

	@Override
	public Fragment getBaseFragment() {
		if(mBaseFragment == null)
		{
			mBaseFragment = new LibraryFragment();
		}
		if(getArguments() != null)
		{
			// The current arguments are copied to the base on every call, not only when it is
			// created.
			mBaseFragment.setArguments(getArguments());
		}
		return mBaseFragment;
	}

	@Override
	public String getTitle() {
		return getString(R.string.bibliothek);
	}

	@Override
	public boolean supportsBackToKiosk()
	{
		return false;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_navigation_library, container, false);
		// The header fields are inherited; this fragment handles clicks on the back and settings
		// buttons.
		mBackButton = v.findViewById(R.id.back_button);
		mBackButton.setOnClickListener(this);
		mProfileButton = v.findViewById(R.id.settings_button);
		mProfileButton.setOnClickListener(this);
		mLogo = v.findViewById(R.id.navigation_header_logo);
		mTitleView = (TextView) v.findViewById(R.id.navigation_header_title);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The title is made visible and set again on every resume.
		mTitleView.setVisibility(View.VISIBLE);
		mTitleView.setText(getString(R.string.bibliothek));
	}

	@Override
	public void setArguments(@Nullable Bundle args) {
		super.setArguments(args);

		// Forwarded only when a root fragment exists; otherwise only this fragment keeps the
		// arguments.
		if(getRootFragment() != null){
			getRootFragment().setArguments(args);
		}
	}
}
