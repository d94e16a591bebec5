/*
 * An abstract container fragment that runs its own stack of child fragments in one container, plus
 * a toolbar with back, profile and close buttons, a title and a logo. onResume installs the base
 * fragment under the tag "navigationRoot" when the container is empty, registers a back-stack
 * listener and subscribes to three subscription-status events. onPause removes the listener.
 * pushFragment adds to the back stack, and popFragment and popToRootFragment unwind it.
 * handleBackPressed first asks the top fragment. After each stack change the listener resumes a
 * revealed fragment and updateBackButton refreshes the title and back button.
 */
package com.obnomex.app.gui;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.app.LibraryFragment;
import com.obnomex.app.LibraryNavigationFragment;
import com.obnomex.app.R;
import com.obnomex.app.settings.SettingsBaseFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BackPressHandler;
import com.obnomex.p4p.model.ExternalAbo;

public abstract class NavigationFragment extends BaseFragment implements View.OnClickListener, EvReceiver {

    /**
     * Class name of the most recently pushed fragment, which is also its tag; the listener uses it
     * to tell a pop from a push.
     */
    private String lastPushTag = null;
    /**
     * updateBackButton and updateProfileButton dereference these views, so they must be set before
     * onResume runs.
     */
    protected TextView mTitleView;
    protected View mBackButton;
    protected View mProfileButton;

    protected View mCloseButton;
    protected View mLogo;

    /**
     * False only while popToRootFragment(false) is unwinding; exposed through animationsEnabled.
     */
    private boolean mAnimationsEnabled = true;

    /**
     * The top fragment is resumed manually when it is not the one just pushed, which is the case
     * after a pop. A revealed fragment of the same class as the last push is not resumed, because
     * it shares that tag.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getFragmentManager() != null) {
                Fragment fragment = getCurrentFragment();

                // allow fragment to 'reset' states
                if (fragment != null) {
                    if (fragment.getTag() == null || lastPushTag == null)
                        fragment.onResume();
                    else if (!fragment.getTag().equals(lastPushTag)) {
                        // coming back from a pop
                        fragment.onResume();
                    }
                }
            }

            updateBackButton();
        }
    };

    private void updateProfileButton() {
        // The button shows as activated only when a valid ExternalAbo exists.
        ExternalAbo validExternalAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
        mProfileButton.setActivated(validExternalAbo != null && validExternalAbo.isValid());
    }

    public boolean animationsEnabled() {
        return this.mAnimationsEnabled;
    }

    /**
     * True exactly when at least one pushed entry is on the child back stack; the root fragment is
     * never on it.
     */
    public boolean canHandleBackPressed() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * @return the base fragment, the fragment that is initially displayed in the container
     */
    public abstract Fragment getBaseFragment();

    /**
     * @return the current (top) fragment on the stack
     */
    public Fragment getCurrentFragment() {
        // Returns null before the view exists or when the container view is missing, so callers
        // must handle null.
        if (getView() == null)
            return null;
        if (getView().findViewById(getNaviationContainerId()) == null)
            return null;
        return getChildFragmentManager().findFragmentById(getNaviationContainerId());
    }

    /**
     * @return the layout container id of the navigation
     */
    public abstract int getNaviationContainerId();

    /**
     * @return the root fragment
     */
    public Fragment getRootFragment() {
        if (getView() == null)
            return null;
        if (getView().findViewById(getNaviationContainerId()) == null)
            return null;
        // The root is found by its tag, not by position, so it stays findable while other
        // fragments are stacked above it.
        return getChildFragmentManager().findFragmentByTag("navigationRoot");
    }

    public abstract String getTitle();

    @Override
    public boolean handleBackPressed() {

        // The top fragment gets the first chance; only if it declines is a stack entry popped, and
        // false lets the caller handle back.
        if (getCurrentFragment() instanceof BackPressHandler) {
            BackPressHandler handler = (BackPressHandler) getCurrentFragment();
            if (handler.handleBackPressed()) {
                return true;
            }
        }

        if (canHandleBackPressed()) {
            this.popFragment();
            return true;
        } else {
            return false;
        }
    }

    public boolean isNavigationEnabled() {
        return true; // navigation is always enabled
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            // Routes through the activity so the toolbar back button follows the same path as the
            // system back key.
            getActivity().onBackPressed();
        } else if (v == mProfileButton) {
            getBaseActivity().showSettings();
        } else if (v == mCloseButton) {
            getBaseActivity().goToPreviousFragment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the listener fires only while this fragment
        // is resumed.
        getChildFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These three events are handled in uiEvent, which refreshes the profile button.
        EV.register("evExternalAboCheckStatusValid", this);
        EV.register("evExternalAboCheckStatusInvalid", this);
        EV.register("evExternalAboCheckStatusFailedToCheck", this);

        Fragment f = getCurrentFragment();
        if (f == null) {
            // The base fragment is added without a back-stack entry, so canHandleBackPressed stays
            // false at the root.
            if (getRootFragment() == null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(getNaviationContainerId(), getBaseFragment(), "navigationRoot");
                // commit is asynchronous, so getCurrentFragment can still return null in the
                // updateBackButton call below.
                ft.commit();
            }
        } else {
            f.onResume();
        }

        getChildFragmentManager().addOnBackStackChangedListener(mBackStackListener);

        updateBackButton();

        updateProfileButton();
    }

    public void popFragment() {
        
        final FragmentManager fm = getChildFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            // The pop runs synchronously, so the stack and the back-stack listener have settled
            // before this returns.
            fm.popBackStackImmediate();
        }

    }

    /**
     * pops all fragments up to the {@link #getRootFragment()}
     * @param animated set to true to enable animations
     */
    public void popToRootFragment(boolean animated) {
        // Each pass removes the current fragment in its own transaction and then pops one entry,
        // until the stack is empty. For example, three pushes need three passes.
        synchronized (this) {
            mAnimationsEnabled = animated;

            final FragmentManager fm = getChildFragmentManager();

            do {
                if (fm.getBackStackEntryCount() <= 0) break;

                Fragment remove = getCurrentFragment();
                if (remove != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(remove);
                    ft.commitAllowingStateLoss();
                }
                fm.popBackStackImmediate();
            } while (true);

            mAnimationsEnabled = true;
        }
    }

    public void pushFragment(Fragment f, Fragment remove, boolean animated) {
        if (f == null)
            return;
        // Nothing is pushed while this fragment is detached or being removed.
        if (!isAdded() || isRemoving()) // sanity check
            return;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (animated) {
            ft.setCustomAnimations(R.anim.frag_push_in, R.anim.frag_push_out, R.anim.frag_pop_in, R.anim.frag_pop_out);
        } else {
            // Without animation, only the entering transition is suppressed; the exit and pop
            // animations stay the same.
            ft.setCustomAnimations(R.anim.no_anim, R.anim.frag_push_out, R.anim.frag_pop_in, R.anim.frag_pop_out);
        }

        // With a fragment to remove, the new one is added over it and the old one is hidden, which
        // keeps its view. Otherwise the container's content is replaced.
        if (remove != null) {
            ft.add(getNaviationContainerId(), f, f.getClass().getName());
            ft.hide(remove);
        } else {
            ft.replace(getNaviationContainerId(), f, f.getClass().getName());
        }

        lastPushTag = f.getClass().getName();

        // Each push is one back-stack entry, so one pop undoes exactly one push.
        ft.addToBackStack(null);
        ft.commit();

        // The commit has not run yet here, so this still sees the previous top fragment; the
        // back-stack listener refreshes again once the commit is applied.
        updateBackButton();
    }

    public boolean supportsBackToKiosk() {
        return true;
    }

    @Override
    public boolean uiEvent(String command, Object o) {
        // Any command returns true once canHandleUIEvent passes; only the three status events
        // trigger work.
        if (!canHandleUIEvent()) return false;

        if (command.equals("evExternalAboCheckStatusValid") ||
                command.equals("evExternalAboCheckStatusInvalid") ||
                command.equals("evExternalAboCheckStatusFailedToCheck")) {

            updateProfileButton();
        }
        return true;
    }

    public void updateBackButton() {
        Fragment fragment = getCurrentFragment();

        String s = null;
        // The title source depends on the top fragment's type: a settings title, the title of a
        // library fragment's LibraryNavigationFragment parent, or a nested navigation's title.
        if (fragment instanceof SettingsBaseFragment) {
            SettingsBaseFragment settingsFragment = (SettingsBaseFragment) fragment;
            s = settingsFragment.getTitle();

        } else if (fragment instanceof LibraryFragment) {
            Fragment libNaviFragment = fragment.getParentFragment();

            if (libNaviFragment instanceof LibraryNavigationFragment) {
                LibraryNavigationFragment nav = (LibraryNavigationFragment) libNaviFragment;
                s = nav.getTitle();
            }
        } else if (fragment instanceof NavigationFragment) {
            NavigationFragment nav = (NavigationFragment) fragment;
            s = nav.getTitle();
        }

        // Because supportsBackToKiosk returns true here, the back button is hidden only in
        // subclasses that return false and have an empty stack.
        if (canHandleBackPressed() || supportsBackToKiosk()) {
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            mBackButton.setVisibility(View.INVISIBLE);
        }

        if (s != null && s.length() > 0) {
            mTitleView.setText(s);
            mTitleView.setVisibility(View.VISIBLE);
            // The logo is hidden while a title shows; the else branch leaves the logo's visibility
            // unchanged.
            mLogo.setVisibility(View.INVISIBLE);
        } else {
            mTitleView.setText(null);
            mTitleView.setVisibility(View.GONE);
        }
    }

}
