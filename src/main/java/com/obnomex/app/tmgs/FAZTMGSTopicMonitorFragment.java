/*
 * Topic-monitor screen built on the shared TMGS fragment. It initializes TMGS on each resume,
 * reports a "Themensuche" view, and binds rows with FAZTMGSItemViewHolder. It hides the search
 * hint while the field has focus, and on ISSUES_TYPE_CHANGED it re-fits the current query's filter
 * to the selected groups.
 */
package com.obnomex.app.tmgs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSTopicMonitorFragment;

public class FAZTMGSTopicMonitorFragment extends TMGSTopicMonitorFragment implements View.OnFocusChangeListener {

    @Override
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View view, int viewType) {
        return new FAZTMGSItemViewHolder(adapter, view, viewType);
    }

    /**
     * Returns null unless the parent fragment is a NavigationFragment.
     */
    public NavigationFragment getNavigationFragment() {
        if (getParentFragment() instanceof NavigationFragment) {
            return (NavigationFragment)getParentFragment();
        } else {
            return null;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            mSearchEdit.setHint("");
        } else {
            mSearchEdit.setHint(getString(R.string.p4p_tmgs_topicmonitor_search_hint));
        }
    }

    @Override
    public void onResume() {
        // TMGS is initialized before the base class's resume logic runs, not after it.
        FAZApp.get().initTmgs();
        super.onResume();
        // Syncs the hint with the field's current focus state, because the listener reacts only to
        // focus changes.
        onFocusChange(mSearchEdit, mSearchEdit.hasFocus());
        EV.register("ISSUES_TYPE_CHANGED",this);
        FAZTrackingManager.get().trackView("Themensuche");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mSearchEdit!= null) {
            mSearchEdit.setOnFocusChangeListener(this);
        }
    }

    @Override
    public boolean uiEvent(String eventName, Object arg) {
        // Returns false, so the event counts as not handled, while the base class reports it
        // cannot take UI events.
        if (!canHandleUIEvent()) {
            return false;
        }
        if (eventName.equals("ISSUES_TYPE_CHANGED")) {
            if (mCurrQuery != null && mCurrQuery.getFilter() != null) {
                // If the adjusted filter is null, the current one is kept. The event still returns
                // true, and all other events go to the base class.
                TMGSFilter adjFilter = FAZTMGSManager.get().adjustFiltersForSelectedGroups(mCurrQuery.getFilter());
                if (adjFilter != null) {
                    mFilterController.setFilter(adjFilter, true);
                }
            }
            return true;
        } else {
            return super.uiEvent(eventName, arg);
        }
    }
}
