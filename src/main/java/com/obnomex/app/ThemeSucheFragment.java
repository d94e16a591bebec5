/*
 * Hosts three pages, search, topics and authors, in a ViewPager2 whose page index equals the
 * ThemeSucheScreenType ordinal. Swiping is off, so pages change only through the section views in
 * the filter container or through the screen type argument. Every page change refreshes the
 * sections' highlight, which also tracks the newly shown screen once. The first page comes from
 * the argument if present, else from a saved page number, else 0. The pager reports no pages until
 * TMGSManager exists, an app-init event makes it recount, and the child fragments it creates are
 * cached in fields and reused.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.tmgs.TMGSManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Search / Topics / Authors
 */

public class ThemeSucheFragment extends P4PBaseFragment implements EvReceiver {

    //region Constants

    public static final String ARG_SHOW_SCREEN_TYPE = "ARG_SHOW_SCREEN_TYPE";

    //endregion

    //region Members

    private Bundle savedState = null;
    private ViewPager2 mPager;
    private SectionPagerAdapter mPagerAdapter;
    private List<SectionHolder> mSectionHolders;
    /**
     * Child fragments cached by createFragment; handleBackPressed and the static accessors read
     * them.
     */
    private SearchFragment mSearchFragment = null;
    private TopicsFragment mTopicsFragment = null;
    private TopicsFragment mAuthorsFragment = null;

    public enum ThemeSucheScreenType {
        Search,
        Topics,
        Authors
    }

    /**
     * Last screen index sent to tracking, -1 for none; it suppresses repeats of the same screen
     * and is reset on pause so each resume tracks again.
     */
    private int lastTrackedScreen = -1;

    //endregion

    //region Getters

    @Override
    public boolean handleBackPressed() {
        // let's notify children fragments
        if(mPager.getCurrentItem()  == ThemeSucheScreenType.Search.ordinal() && mSearchFragment != null) {
            return mSearchFragment.handleBackPressed();
        }

        if(mPager.getCurrentItem()  == ThemeSucheScreenType.Topics.ordinal() && mTopicsFragment != null) {
            return mTopicsFragment.handleBackPressed();
        }

        if(mPager.getCurrentItem()  == ThemeSucheScreenType.Authors.ordinal() && mAuthorsFragment != null) {
            return mAuthorsFragment.handleBackPressed();
        }

        // Also false when the current page's fragment has not been created yet.
        return false;
    }

    private Bundle saveState()
    {
        Bundle state = new Bundle();
        // Only the current page index is saved, under "page", and read back in onCreateView.
        state.putInt("page", mPager.getCurrentItem() );
        return state;
    }

    //endregion

    //region Helpers

    private void trackScreen(int screen) {
        // Example: Topics selected twice in a row calls trackOpenTopics once; after onPause it is
        // tracked again.
        if(lastTrackedScreen == screen)
            return;

        lastTrackedScreen = screen;

        if(screen == ThemeSucheScreenType.Search.ordinal()) {
            FAZTrackingManager.get().trackOpenSearchFromKiosk();
        }
        else if(screen == ThemeSucheScreenType.Topics.ordinal()) {
            FAZTrackingManager.get().trackOpenTopics();
        }
        else if(screen == ThemeSucheScreenType.Authors.ordinal()) {
            FAZTrackingManager.get().trackOpenAuthors();
        }
    }

    //endregion

    //region Components

    private void updateSections() {
        // Section view i gets title i of the string array; views past the array get null and are
        // hidden by bindSection.
        for(int i = 0; i < mSectionHolders.size(); i++ ) {
            final CharSequence title = mPagerAdapter.getSectionTitle(i);
            mSectionHolders.get(i).bindSection(title, i);
        }
    }

    private void updateSectionsState() {
        for(int i = 0; i < mSectionHolders.size(); i++ ) {
            // isCurrentSection also sets each label's activated state, so this loop highlights the
            // current section and tracks only that one.
            if(mSectionHolders.get(i).isCurrentSection()) {
                // track
                trackScreen(i);
            }
        }
    }

    //endregion

    //region Fragment Lifecycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_themesuche, container, false);

        mPager = v.findViewById(R.id.themesuche_content);
        // With three pages, a limit of 3 keeps every page within range once created.
        mPager.setOffscreenPageLimit(3);
        // The pager saves no state of its own; the page is restored here from savedState or the
        // instance state.
        mPager.setSaveEnabled(false);

        // do not let the user select pages on his own!
        mPager.setUserInputEnabled(false);
        mPager.registerOnPageChangeCallback(mPageCallback);

        final LinearLayout sectionContainer = v.findViewById(R.id.themesuche_sectionFilterContainer);
        mSectionHolders = new ArrayList<>();
        // One holder per child view, in order, so child i selects page i.
        for(int i = 0; i < sectionContainer.getChildCount(); i++) {
            final View sectionHolderView = sectionContainer.getChildAt(i);
            mSectionHolders.add(new SectionHolder(sectionHolderView));
        }

        mPagerAdapter = new SectionPagerAdapter(this);
        mPager.setAdapter(mPagerAdapter);

        int startScreen = -1;
        if(getArguments() != null) {
            ThemeSucheScreenType type = (ThemeSucheScreenType)getArguments().getSerializable(ARG_SHOW_SCREEN_TYPE);
            if(type != null) {
                startScreen = type.ordinal();
            }
            // The argument is consumed, so a later view creation or resume does not jump back to
            // that screen.
            getArguments().remove(ARG_SHOW_SCREEN_TYPE);
        }

        if(startScreen == -1) {

            // could have some savings to restore
            if (savedInstanceState != null && savedState == null) {
                savedState = savedInstanceState.getBundle("state");
            }

            if (savedState != null) {
                startScreen = savedState.getInt("page", 0);
            }
            // Cleared after use so it applies to this view creation only.
            savedState = null;
        }

        if(startScreen == -1)
            startScreen = 0;

        mPager.setCurrentItem(startScreen, false);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page is kept in memory because the pager goes away with the view.
        savedState = saveState();
    }

    @Override
    public void onPause() {
        super.onPause();

        lastTrackedScreen = -1;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateSections();

        FAZTrackingManager.get().trackView("Themensuche");

        updateSectionsState();

        EV.register("evAppInitDone", this);

        // Handles a screen type set after the view exists, such as arguments forwarded by the
        // navigation host, and consumes it the same way.
        if(getArguments() != null) {
            ThemeSucheScreenType type = (ThemeSucheScreenType)getArguments().getSerializable(ARG_SHOW_SCREEN_TYPE);
            if(type != null) {
                int startScreen = type.ordinal();
                mPager.setCurrentItem(startScreen, false);
            }
            getArguments().remove(ARG_SHOW_SCREEN_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // After onDestroyView the in-memory savedState is preferred; otherwise the page is read
        // from the live pager.
        outState.putBundle("state", savedState != null ? savedState : saveState());
    }

    //endregion

    //region P4P Callback

    @Override
    public boolean uiEvent(String eventName, Object eventData) {
        // Ignored while the fragment is detached or being removed.
        if(!isAdded() || isRemoving())
            return false;

        if(eventName.equalsIgnoreCase("evAppInitDone")) {
            if(TMGSManager.get() != null) {
                // Once the manager exists getItemCount changes from 0 to 3, so the adapter
                // recounts and creates the pages.
                mPagerAdapter.notifyDataSetChanged();
            }
        }

        return true;
    }

    //endregion

    //region Page Adapter

    private class SectionPagerAdapter extends FragmentStateAdapter
    {
        private String[] sectionTitles;

        public SectionPagerAdapter(Fragment fa) {
            super(fa);
            sectionTitles = getResources().getStringArray(R.array.themesuche_sections);
        }

        public CharSequence getSectionTitle(int position) {
            if(sectionTitles != null && position >= 0 && position < sectionTitles.length) {
                return sectionTitles[position];
            }
            return null;
        }

        @Override
        public Fragment createFragment(int position) {
            if(position == ThemeSucheScreenType.Search.ordinal()) {
                if (mSearchFragment == null) {
                    // Each page fragment comes from the factory on the manager's app callback,
                    // only while its field is null; createFragment runs only when getItemCount is
                    // 3, which means the manager exists.
                    mSearchFragment = (SearchFragment) ((FAZTMGSManager) TMGSManager.get()).getAppCallback().getFragmentFactory().createSearchFragment();
                }
                return  mSearchFragment;
            }
            else if(position == ThemeSucheScreenType.Topics.ordinal()) {
                if (mTopicsFragment == null) {
                    mTopicsFragment = (TopicsFragment) ((FAZTMGSManager) TMGSManager.get()).getAppCallback().getFragmentFactory().createTopicMonitorFragment();
                }
                return  mTopicsFragment;
            }
            else if(position == ThemeSucheScreenType.Authors.ordinal()) {
                if (mAuthorsFragment == null) {
                    mAuthorsFragment = (TopicsFragment) ((FAZTMGSManager) TMGSManager.get()).getAppCallback().getFragmentFactory().createTopicMonitorAuthorsFragment();
                }
                return  mAuthorsFragment;
            }

            // we never get here
            return null;
        }

        @Override
        public int getItemCount() {
            // One page per ThemeSucheScreenType value, but none until the manager exists.
            return TMGSManager.get() == null ? 0 : 3;
        }
    }

    //endregion

    //region Section Holder

    private class SectionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView labelView;
        /**
         * Page index this section selects, set by bindSection.
         */
        private int position;

        SectionHolder(View view) {
            super(view);
            labelView = view.findViewById(R.id.libGroupsFilterTextView);
            view.setOnClickListener(this);
        }

        void bindSection(CharSequence text, int position) {
            this.position = position;
            if(text != null) {
                labelView.setText(text);
                itemView.setVisibility(View.VISIBLE);
            }
            else {
                labelView.setText(null);
                labelView.setActivated(false);
                itemView.setVisibility(View.GONE);
            }

            // Called for its side effect of setting the label's activated state.
            isCurrentSection();
        }

        boolean isCurrentSection() {
            // Besides answering, sets the label's activated state to match, so any call refreshes
            // the highlight.
            if(getPager(ThemeSucheFragment.this).getCurrentItem() == position) {
                labelView.setActivated(true);
                return true;
            }
            labelView.setActivated(false);
            return false;
        }

        @Override
        public void onClick(View v) {
            // Moves to the page with animation and refreshes highlights; onPageSelected refreshes
            // again, but trackScreen ignores the repeat.
            getPager(ThemeSucheFragment.this).setCurrentItem(position, true);
            refreshSectionsState(ThemeSucheFragment.this);
        }
    }

    //endregion

    //region Pager Callback

    private ViewPager2.OnPageChangeCallback mPageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Page selection is the only callback that does work here.
            refreshSectionsState(ThemeSucheFragment.this);
        }
    };

    //endregion

    //region Helpers

    static ViewPager2 getPager(ThemeSucheFragment instance) {
        // Static accessors let the inner classes and other code reach the pager and the cached
        // child fragments.
        return instance.mPager;
    }

    static void refreshSectionsState(ThemeSucheFragment instance) {
        instance.updateSectionsState();
    }

    static SearchFragment getSearchFragment(ThemeSucheFragment instance) {
        return instance.mSearchFragment;
    }

    static TopicsFragment getTopicsFragment(ThemeSucheFragment instance) {
        return instance.mTopicsFragment;
    }

    static TopicsFragment getAuthorsFragment(ThemeSucheFragment instance) {
        return instance.mAuthorsFragment;
    }

    static void setSearchFragment(ThemeSucheFragment instance, SearchFragment fragment) {
        // Replacing a cached child changes what createFragment returns for that page and which
        // fragment handleBackPressed asks.
        instance.mSearchFragment = fragment;
    }

    static void setTopicsFragment(ThemeSucheFragment instance, TopicsFragment fragment) {
        instance.mTopicsFragment = fragment;
    }

    static void setAuthorsFragment(ThemeSucheFragment instance, TopicsFragment fragment) {
        instance.mAuthorsFragment = fragment;
    }

    //endregion
}
